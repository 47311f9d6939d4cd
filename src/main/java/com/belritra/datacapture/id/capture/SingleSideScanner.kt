package com.belritra.datacapture.id.capture

/**
 * Scans a document's Machine Readable Zone (MRZ), visual inspection zone or barcode.
 * @param barcode Scans documents that have a barcode
 * @param machineReadableZone Scans a document's Machine Readable Zone (MRZ)
 * @param visualInspectionZone Scans a document's Visual Inspection Zone
 */
data class SingleSideScanner(
    val barcode: Boolean = false,
    val machineReadableZone: Boolean = false,
    val visualInspectionZone: Boolean = false,
) : PhysicalDocumentScanner
