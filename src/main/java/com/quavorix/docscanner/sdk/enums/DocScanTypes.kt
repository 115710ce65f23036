/*
 * Document scan types, each paired with a string held in type.
 */
package com.quavorix.docscanner.sdk.enums

enum class DocScanTypes(val type: String) {
    Document("Document"),
    ID_CARD("ID Card"),
    Document_SINGLE("DocumentSingle"),
    Document_FORM("DocumentForm"),
}
