/*
 * Collects a meeting code and a display name, makes sure the microphone permission has been asked
 * for, then asks the backend over HTTP for a room and passes its url, token and title, with the
 * code and name, to MeetingActivity. A tap calls join with askMic true. If the permission is
 * missing, join launches the request and returns, and the launcher's callback calls join again
 * with askMic false, which skips the check. The request runs on the IO dispatcher inside
 * lifecycleScope while the button stays disabled, and any failure ends up as text in msg.
 */
package com.jalritec.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalritec.app.databinding.ActivityJoinBinding
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Join screen: asks the meeting backend (manifest meta-data meet_server) for the room's url and
 * token of a meeting code, then opens [MeetingActivity].
 */
class JoinActivity : AppCompatActivity() {

    private lateinit var binding: ActivityJoinBinding

    // The join goes on whatever the answer; without the permission the mic stays off.
    private val micLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { join(askMic = false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityJoinBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnJoin.setOnClickListener { join(askMic = true) }
    }

    private fun join(askMic: Boolean) {
        val code = binding.code.text.toString().trim()
        val name = binding.name.text.toString().trim()
        if (code.isEmpty()) { binding.msg.text = "请输入会议号"; return }
        if (name.isEmpty()) { binding.msg.text = "请输入你的名字"; return }
        if (askMic && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        // If meet_server is absent, orEmpty gives "", so requestJoin builds a URL with no
        // protocol; URL then throws MalformedURLException inside the try below, and the catch
        // shows it in msg.
        val server = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData.getString("meet_server").orEmpty()
        // Kept off until the request ends, so repeated taps cannot start parallel joins; the tests
        // also wait for it to come back on as the sign that the answer arrived.
        binding.btnJoin.isEnabled = false
        binding.msg.text = ""
        lifecycleScope.launch {
            try {
                // requestJoin blocks on the network, so it runs on IO; the coroutine then resumes
                // on the main thread, where it may touch views and start the activity.
                val meeting = withContext(Dispatchers.IO) { requestJoin(server, code, name) }
                // getString throws JSONException when url or token is missing, and the catch below
                // handles it; optString gives "" for a missing title.
                startActivity(
                    Intent(this@JoinActivity, MeetingActivity::class.java)
                        .putExtra(MeetingActivity.EXTRA_URL, meeting.getString("url"))
                        .putExtra(MeetingActivity.EXTRA_TOKEN, meeting.getString("token"))
                        .putExtra(MeetingActivity.EXTRA_TITLE, meeting.optString("title"))
                        .putExtra(MeetingActivity.EXTRA_CODE, code)
                        .putExtra(MeetingActivity.EXTRA_NAME, name)
                )
            } catch (e: Exception) {
                // Shows the server's error body or "HTTP n" from requestJoin, or a JSON or URL
                // error's message; the fallback text is for exceptions that carry no message.
                binding.msg.text = e.message ?: "无法连接服务器"
            }
            // Reached after both success and failure, so the button is usable again when the user
            // comes back from the meeting.
            binding.btnJoin.isEnabled = true
        }
    }

    /** GET /join?code=C&name=N: 200 with url, token and title, or an error with its message. */
    private fun requestJoin(server: String, code: String, name: String): JSONObject {
        // Query encoding turns spaces into '+' and reserved characters into %XX escapes, for
        // example "a b&c" becomes "a+b%26c", so names and codes with spaces or '&' stay a single
        // parameter.
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        // openConnection does not connect yet; the first read of responseCode sends the GET and
        // waits, bounded by the two timeouts below.
        val c = URL("$server/join?code=${enc(code)}&name=${enc(name)}").openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 10000
        // Any status other than 200 counts as failure, other 2xx codes included; the error body
        // becomes the exception message that join shows to the user.
        if (c.responseCode != 200) {
            throw IOException(c.errorStream?.bufferedReader()?.readText() ?: "HTTP ${c.responseCode}")
        }
        // A body that is not JSON makes JSONObject throw, which join's catch turns into a message.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }
}
