package com.galvivo.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Logger
import com.galvivo.ResultAPI

/**
 * A game's Activity, doing the host's part only: it hands the SDK its context, as a game does in onCreate, and makes
 * the first calls, printing what the SDK answers.
 */
class GameActivity : Activity() {
    /**
     * Every printed line, in order; RunExample waits until both a metadata line and a setup line
     * are here.
     */
    val answers = mutableListOf<String>()

    private fun print(line: String) {
        answers.add(line)
        println("[example] $line")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting an Activity here also makes it HiveActivity's recent activity, which the SDK's
        // screens open over, so it comes before the first SDK call.
        Configuration.context = this
        // Keeps only messages tagged GameLog, and of each only its first line, so one log call
        // adds one entry.
        Logger.setLogListener { type, tag, message -> if (tag == "GameLog") print("log $type: ${message.lineSequence().first()}") }
        print("appId=${Configuration.appId} zone=${Configuration.zone} serverId=${Configuration.serverId}")
        Logger.log("game started")
        Configuration.getMetaData("notice_url", false, object : Configuration.GetMetaDataListener {
            override fun onGetMetaData(result: ResultAPI, value: String) {
                print("metadata notice_url=$value ($result)")
            }
        })
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI?, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>) {
                print("setup: $result autoSignIn=$isAutoSignIn did=$did idps=$providerTypeList")
            }
        })
    }

    /** As a game does, hands the results of screens the SDK opened (store payment, sign-in) on to the SDK. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        HiveActivity.onNewIntent(this, intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }
}
