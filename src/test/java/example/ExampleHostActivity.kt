/*
 * A sample host screen that starts SDK initialisation in onCreate with the apiKey and uuid extras,
 * using empty strings when they are absent. A successful init leads straight into the scan, which
 * passes the images extra to the scanner and names the out extra as the output folder.
 */
package example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quavorix.docscanner.sdk.MobScannerSDK
import com.quavorix.docscanner.sdk.interfaces.IDocumentReadyListener
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.v1.MobScannerActivityCreator
import java.io.File

/** A host app: starts the SDK with its key, then scans the images it is given into "out". */
class ExampleHostActivity : AppCompatActivity(), ISdkInitCallback, IDocumentReadyListener {
    /**
     * Set by onDocumentReady or onUserCancelled; ExampleRun polls it to learn that the flow has
     * ended.
     */
    var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobScannerSDK.init(intent.getStringExtra("apiKey") ?: "", intent.getStringExtra("uuid") ?: "", applicationContext, this)
    }

    override fun onInitSuccess() {
        println("init: success")
        scan()
    }

    override fun onInitError(message: String) = println("init: error $message")

    fun scan() {
        // The activity serves as both the lifecycle owner and the listener for the final document;
        // null files in onDocumentReady print nothing but still set finished.
        MobScannerActivityCreator.Builder().with(this)
            .setInputFiles(intent.getStringArrayListExtra("images"))
            .setOutputDirectory(intent.getStringExtra("out"))
            .observeForFinalDocument(this, this)
            .build().create()
    }

    override fun onDocumentReady(files: ArrayList<File>?) {
        files?.forEach { println("onDocumentReady: ${it.absolutePath}") }
        finished = true
    }

    override fun onUserCancelled() {
        println("onUserCancelled")
        finished = true
    }
}
