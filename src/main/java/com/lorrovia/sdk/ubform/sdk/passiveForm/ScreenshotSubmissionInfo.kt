package com.lorrovia.sdk.ubform.sdk.passiveForm

/**
 * What the server answered to an accepted feedback submission.
 */
class ScreenshotSubmissionInfo(val response: String?)
