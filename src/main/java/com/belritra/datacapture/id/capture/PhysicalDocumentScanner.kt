package com.belritra.datacapture.id.capture

/**
 * Marks a scanner that reads a physical document.
 */
interface PhysicalDocumentScanner
