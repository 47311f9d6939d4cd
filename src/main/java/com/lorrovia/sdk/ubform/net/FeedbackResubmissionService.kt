/*
 * Resends feedback held in the retry queue whenever the device reports a network connection.
 * onCreate registers a receiver for connectivity changes and onDestroy unregisters it, and when
 * the network is connected the receiver runs handleSubmit. handleSubmit reads every retryable
 * entry from RetryQueueDB and submits each one through a PassiveFormService built from
 * LorroviaInternal's HTTP client and request builder. It removes an entry only when its response
 * is a success, and then stops the service.
 */
package com.lorrovia.sdk.ubform.net

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.IBinder

import com.lorrovia.sdk.ubform.LorroviaInternal
import com.lorrovia.sdk.ubform.db.RetryQueueDB
import com.lorrovia.sdk.ubform.response.UbResponse
import com.lorrovia.sdk.ubform.sdk.passiveForm.PassiveFormService
import com.lorrovia.sdk.ubform.sdk.passiveForm.ScreenshotSubmissionInfo
import com.lorrovia.sdk.ubform.utils.LoggingUtils

class FeedbackResubmissionService : Service() {
    private var statusReceiver: BroadcastReceiver? = null
    private val ACTION_SUBMIT: String = "com.lorrovia.sdk.ubform.net.action.SUBMIT"

    /**
     * Starts this service with an intent carrying ACTION_SUBMIT, but onStartCommand passes that
     * intent straight to the Service default without reading the action.
     */
    fun startSubmissionService(context: Context) {
        context.startService(getIntent(context))
    }

    private fun getIntent(context: Context): Intent {
        val intent = Intent(context, FeedbackResubmissionService::class.java)
        intent.action = ACTION_SUBMIT
        return intent
    }

    override fun onCreate() {
        super.onCreate()
        // Monitor network connectivity status
        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
                // A null activeNetworkInfo means there is no network, so it is treated as offline.
                val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true
                if (isConnected) {
                    handleSubmit()
                    LoggingUtils.logInfo("online")
                } else {
                    LoggingUtils.logInfo("offline")
                }
            }
        }
        // Register statusReceiver
        registerReceiver(statusReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here pairs with the registration in onCreate, so the receiver does not
        // outlive the service.
        unregisterReceiver(statusReceiver)
    }

    /**
     * Returning null means clients cannot bind, so the service can only be started.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    private fun handleSubmit() {
        val retryQueueDatabase = RetryQueueDB.getInstance(this)
        val unsentFeedbackList = retryQueueDatabase.getRetryable()

        LoggingUtils.logInfo("Handle submit retryable size: ${unsentFeedbackList.size}")

        val internal = LorroviaInternal.getInstance()
        val httpClient = internal.httpClient
        val requestBuilder = internal.requestBuilder
        val passiveFormService = PassiveFormService(httpClient, requestBuilder)

        for (feedback in unsentFeedbackList) {
            LoggingUtils.logInfo("Handle submit retrying ${feedback.id}")
            passiveFormService.submitPassiveForm(feedback) { response ->
                when (response) {
                    is UbResponse.Success -> {
                        val submissionInfo: ScreenshotSubmissionInfo = response.value
                        LoggingUtils.logInfo("Submit feedback succeeded")
                        // Only a success removes the entry, so a failed submission stays queued
                        // for the next connected state.
                        removeFromRetryQueue(feedback.id)
                    }
                    is UbResponse.Failure -> {
                        val error = response.error
                        LoggingUtils.logError("Submit feedback encountered an error. ${error.error}")
                        //No action - Do Nothing. The feedback is already in the retry queue.
                    }
                }
            }
        }
        // stopSelf runs once the loop has issued every submission, and it ends the service along
        // with its connectivity receiver, which onDestroy unregisters.
        stopSelf()
    }

    private fun removeFromRetryQueue(id: String) {
        RetryQueueDB.getInstance(this).remove(id)
        LoggingUtils.logInfo("$id Removed from retry queue")
    }
}
