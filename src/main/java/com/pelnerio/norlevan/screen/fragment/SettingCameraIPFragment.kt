/*
 * Shows a dialog for configuring an external ONVIF IP camera. It restores saved settings from the
 * identity store as JSON, lists cameras found by network discovery, connects over ONVIF and
 * previews the camera's RTSP stream on a SurfaceView with pan, tilt, zoom and preset controls.
 * Connecting replaces the shared OnvifConfig.DEFAULT_CONFIG camera and registers this fragment as
 * its request listener, so each ONVIF response arrives in requestPerformed, which issues the next
 * request until a stream URI is known and startStream plays it. The devices, labels and addresses
 * lists stay in step by index and back the selection dialog. saveSettings writes everything back
 * under the same store key on close, and also on dismiss and view destruction when a listener is
 * set.
 */
package com.pelnerio.norlevan.screen.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import dialog.BaseDialogFragment
import com.norlevan.rtsp.RtspClient
import com.norlevan.rtsp.codec.VideoDecodeThread
import com.ixvatro.onvif.onvifcamera.OnvifCamera
import com.ixvatro.onvif.onvifcamera.OnvifRequest
import com.ixvatro.onvif.onvifcamera.OnvifResponse
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.customview.PTZMenu
import com.pelnerio.norlevan.mcu.JsonMessage
import com.pelnerio.norlevan.screen.ui.DualLineListAdapter
import app.binding.ViewConfigIpCameraBinding
import callback.ListReceiver
import app.notification.NotificationEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.discovery.DiscoveryClient
import app.discovery.DiscoveryDefaults as OnvifConfig
import app.discovery.RequestListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.norlevan.ngn.utils.AppLog
import org.norlevan.ngn.utils.StringUtil

/**
 * Takes the host Activity both for the base dialog and as hostActivity. It implements
 * RequestListener to receive ONVIF responses and PtzMenuListener to receive button events from
 * binding.ptzMenu.
 */
class SettingCameraIPFragment(
    context: Activity,
) : BaseDialogFragment(context), RequestListener, PTZMenu.PtzMenuListener {

    private val hostActivity = context
    private lateinit var viewConfigIpCameraBinding: ViewConfigIpCameraBinding
    /**
     * Settings object loaded in onViewCreated and changed in place by saveSettings. Its keys are
     * rtsp_url, video_width, video_height, discover_device_list, server, username and password.
     */
    private lateinit var ipExternalCameraInfo: JSONObject

    private lateinit var discoverDeviceList: JSONArray
    /**
     * Parallel lists: entry i of devices, labels and addresses describes the same camera.
     * onTypeSelected relies on this by indexing labels and addresses with the position picked in
     * the dialog.
     */
    private val devices = ArrayList<OnvifCamera>()
    private val labels = ArrayList<String>()
    private val addresses = ArrayList<String>()

    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * Loop condition of animateDiscovering. It is set true when the animation starts and false
     * when discovery results arrive, which ends the loop at its next check.
     */
    private var searching = false
    private var discovery: DiscoveryClient? = null
    private var listener: OnCameraInfoListener? = null
    private lateinit var typeAdapter: DualLineListAdapter
    private lateinit var surface: Surface
    private var rtspUrl = ""

    private var rtspHandler: RtspClient? = null
    private var streamUri: Uri? = null
    /**
     * Surface size recorded by surfaceChanged; the 1920x1080 values hold only until the first
     * surfaceChanged call.
     */
    private var width = 1920
    private var height = 1080


    /**
     * Receives the saved settings object from onDismiss and onDestroyView. Without a listener,
     * those two callbacks do not save at all.
     */
    interface OnCameraInfoListener {
        fun onCameraInfoSaved(dialog: DialogInterface?, cameraInfo: JSONObject)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        viewConfigIpCameraBinding = ViewConfigIpCameraBinding.inflate(layoutInflater)
        return viewConfigIpCameraBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing or empty stored text gives an empty settings object, so every opt call below
        // falls back to its default.
        val cameraInfoJson =
            NotificationEngine.getInstance().identityStore.getString("EXTERNAL_ONVIF_CAMERA_INFO", "")
        ipExternalCameraInfo = if (!cameraInfoJson.isNullOrEmpty()) {
            JSONObject(cameraInfoJson)
        } else {
            JSONObject()
        }
        rtspUrl = ipExternalCameraInfo.optString("rtsp_url", "")
        videoWidth = ipExternalCameraInfo.optInt("video_width", 0)
        videoHeight = ipExternalCameraInfo.optInt("video_height", 0)
        discoverDeviceList = ipExternalCameraInfo.optJSONArray("discover_device_list") ?: JSONArray()
        if (discoverDeviceList.length() > 0) {
            val count = discoverDeviceList.length()
            for (i in 0 until count) {
                // Each entry is read as text, whether it was stored as a string or as the JSON
                // object saveSettings writes, and is then parsed. A parse failure leaves
                // jsonAdapter null, and the camera keeps only what its constructor makes of the
                // raw text.
                val jsonString = discoverDeviceList.getString(i)
                var jsonAdapter: JSONObject? = null
                try {
                    jsonAdapter = JSONObject(jsonString)
                } catch (e: JSONException) {
                }

                val camera = OnvifCamera(jsonString)
                jsonAdapter?.let {
                    // The keys add, name and selected are the ones saveSettings writes, so saving
                    // and then reloading round-trips the list.
                    camera.address = it.optString("add")
                    camera.name = it.optString("name", getString(R.string.unknown))
                    camera.isSelected = it.optBoolean("selected", false)
                }
                devices.add(camera)
                val name = camera.name
                // A stored empty name still gets the unknown label here, because optString falls
                // back only when the key is missing.
                if (name.isNullOrEmpty()) {
                    labels.add(getString(R.string.unknown))
                } else {
                    labels.add(name)
                }
                addresses.add(camera.address)
            }
        }

        typeAdapter = DualLineListAdapter(activity)
        typeAdapter.setPrimaryItems(labels)
        typeAdapter.setSecondaryItems(addresses)

        // Update current
        devices.forEach { camera ->
            val index = devices.indexOf(camera)
            // Index 0 always matches, and any later camera with isSelected overrides it, so the
            // last selected camera wins. For example, with cameras A, B (selected) and C, the
            // fields and selectedIndex end on B at index 1.
            if (camera.isSelected || index == 0) {
                viewConfigIpCameraBinding.cameraName.setText(camera.name)
                viewConfigIpCameraBinding.serverAddress.setText(camera.address)
                typeAdapter.selectedIndex = index
            }
        }

        // The stored rtsp_url prefills the field. The watcher is added afterwards, so this initial
        // text does not trigger it.
        viewConfigIpCameraBinding.rtspUrlInput.setText(ipExternalCameraInfo.optString("rtsp_url", ""))
        viewConfigIpCameraBinding.rtspUrlInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Hides the play icon only when the typed text equals the current ONVIF camera's
            // stream URI. Any other text, or no known stream URI, shows the icon so the typed URL
            // can be started.
            override fun afterTextChanged(s: Editable?) {
                AppLog.log("doAfterTextChanged")
                val streamUri: String? = OnvifConfig.DEFAULT_CONFIG.streamUri
                if (!streamUri.isNullOrEmpty() && s.toString() == streamUri) {
                    viewConfigIpCameraBinding.disconnectIcon.visibility = View.GONE
                } else {
                    viewConfigIpCameraBinding.disconnectIcon.visibility = View.VISIBLE
                }
            }
        })

        // Overwrites the address that was set from the selected device above with the stored,
        // URL-decoded server value, so the stored server takes precedence.
        viewConfigIpCameraBinding.serverAddress.setText(
            StringUtil.urlDecode(
                ipExternalCameraInfo.optString("server", "")
            )
        )
        viewConfigIpCameraBinding.username.setText(ipExternalCameraInfo.optString("username", ""))
        viewConfigIpCameraBinding.password.setText(ipExternalCameraInfo.optString("password", ""))
        viewConfigIpCameraBinding.connectButton.setOnClickListener { onConnectClick(viewConfigIpCameraBinding, it) }
        // The disconnect icon doubles as a play button: clicking it streams whatever URL is in the
        // RTSP field.
        viewConfigIpCameraBinding.disconnectIcon.setOnClickListener { onStartStreamClick(viewConfigIpCameraBinding, it) }
        viewConfigIpCameraBinding.disconnectIcon.visibility = View.GONE
        viewConfigIpCameraBinding.closeButton.setOnClickListener { onCloseClick(it) }
        viewConfigIpCameraBinding.discoverButton.setOnClickListener { onDiscoverClick(viewConfigIpCameraBinding) }
        viewConfigIpCameraBinding.typeButton.setOnClickListener { onTypeClick(it) }
        // The stream menu and PTZ controls stay hidden until a stream URI is obtained, either in
        // connectCamera or in requestPerformed.
        viewConfigIpCameraBinding.streamMenuButton.visibility = View.GONE
        viewConfigIpCameraBinding.streamMenuButton.setOnClickListener { onStreamMenuClick(viewConfigIpCameraBinding, it) }
        viewConfigIpCameraBinding.ptzMenu.visibility = View.GONE
        viewConfigIpCameraBinding.ptzMenu.clearRootTouchListener()
        viewConfigIpCameraBinding.ptzMenu.setFeatureSupport(true, false, false, true, true)
        viewConfigIpCameraBinding.ptzMenu.setPtzMenuClickListener(this)

        // The Surface the player draws on is captured by surfaceCallback, and startStream needs
        // surfaceCreated to have run first.
        viewConfigIpCameraBinding.surfaceView.holder.addCallback(surfaceCallback)
    }


    /**
     * Reuses one DiscoveryClient across clicks but creates a new callback each time, bound to the
     * current binding.
     */
    private fun onDiscoverClick(binding: ViewConfigIpCameraBinding) {
        if (discovery == null) {
            discovery = DiscoveryClient()
        }

        val callback = DiscoveryCallback(binding)
        discovery!!.apply {
            setDiscoveryTimeout(10000)
            discoverOnvif(callback)
        }
    }

    /**
     * Receives discovery events: onCancel is handled as the start of a search, and onItemsLoaded
     * delivers the results.
     */
    private inner class DiscoveryCallback(
        private val binding: ViewConfigIpCameraBinding,
    ) :
        ListReceiver {
        /**
         * Starts the dotted animation in cameraName and empties the three parallel lists so that
         * results replace earlier entries.
         */
        override fun onCancel() {
            AppLog.log("onDiscoveryStarted")
            animateDiscovering()
            devices.clear()
            labels.clear()
            addresses.clear()
        }

        override fun onItemsLoaded(list: MutableList<Any?>) {
            // Only OnvifCamera entries are kept; any other objects in the list are dropped.
            val devices = list.filterIsInstance<OnvifCamera>()
            // The work moves to the main thread because it touches views and the shared lists.
            // Setting searching to false ends the animation loop at its next check.
            lifecycleScope.launch(Dispatchers.Main) {
                searching = false
                AppLog.log("onDevicesFound ${devices.size}")
                this@SettingCameraIPFragment.devices.addAll(devices)
                if (this@SettingCameraIPFragment.devices.size == 0) {
                    binding.cameraName.setText(getString(R.string.str_search_hint))
                    Toast.makeText(
                        activity,
                        "Can not detect any Onvif camera on your local network!!!",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Rebuilds labels and addresses from every device, with the unknown text
                    // standing in for a missing name, which keeps the three lists in step.
                    this@SettingCameraIPFragment.devices.forEach {
                        val name = it.name
                        if (name.isNullOrEmpty()) {
                            labels.add(getString(R.string.unknown))
                        } else {
                            labels.add(name)
                        }
                        addresses.add(it.address)
                    }
                }
                // Update current
                val currentCamera = this@SettingCameraIPFragment.devices.firstOrNull()
                // The first device found becomes selected and fills the name and address fields.
                // typeAdapter.selectedIndex is not changed here.
                currentCamera?.let {
                    it.isSelected = true
                    binding.cameraName.setText(it.name)
                    binding.serverAddress.setText(it.address)
                }
            }
        }

    }

    /**
     * With no devices there is nothing to choose, so a one-item popup shows the search hint; the
     * popup has no click handler.
     */
    private fun onTypeClick(view: View) {
        if (devices.size > 0)
            showTypeDialog()
        else {
            val popupMenu = PopupMenu(activity, view)
            popupMenu.menu.add(getString(R.string.str_search_hint))
            popupMenu.show()
        }
    }

    /**
     * Offers the current ONVIF camera's stream URI as the only menu item. Picking it copies the
     * URI into the RTSP field, and the watcher then finds the text equal to that URI and hides the
     * play icon.
     */
    private fun onStreamMenuClick(binding: ViewConfigIpCameraBinding, view: View) {
        val popupMenu = PopupMenu(activity, view)
        val streamUri: String? = OnvifConfig.DEFAULT_CONFIG.streamUri
        if (streamUri.isNullOrEmpty()) {
            popupMenu.menu.add(getString(R.string.str_search_hint))
        } else {
            popupMenu.menu.add(OnvifConfig.DEFAULT_CONFIG.streamUri)
            popupMenu.setOnMenuItemClickListener { menuItem ->
                binding.rtspUrlInput.setText(menuItem.title)
                true
            }
        }
        popupMenu.show()
    }

    /**
     * Shows the connecting status, then connectCamera either starts the ONVIF handshake or reuses
     * a stream URI that is already known.
     */
    private fun onConnectClick(binding: ViewConfigIpCameraBinding, it: View) {
        binding.statusText.text = getString(R.string.text_connecting)
        connectCamera()
    }

    /**
     * Because settings are saved before dismiss, onDismiss saves a second time with the same field
     * values when a listener is set.
     */
    private fun onCloseClick(view: View) {
        saveSettings()
        dismiss()
    }


    /**
     * Rebuilds the stored device list from scratch, so cameras no longer in devices drop out of
     * storage. Each entry stores the address, name and selected flag under the keys onViewCreated
     * reads.
     */
    fun saveSettings() {
        discoverDeviceList = JSONArray()
        devices.forEach {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("add", it.address)
                jsonObject.put("name", it.name)
                jsonObject.put("selected", it.isSelected)
                discoverDeviceList.put(jsonObject)
            } catch (e: JSONException) {
            }
        }
        ipExternalCameraInfo.put("discover_device_list", discoverDeviceList)
        // The server address is stored URL-encoded and is decoded again in onViewCreated.
        ipExternalCameraInfo.put("server", StringUtil.urlEncode(viewConfigIpCameraBinding.serverAddress.text.toString()))
        ipExternalCameraInfo.put("username", viewConfigIpCameraBinding.username.text)
        ipExternalCameraInfo.put("password", viewConfigIpCameraBinding.password.text)

        val rtspUrl = viewConfigIpCameraBinding.rtspUrlInput.text.toString()
        ipExternalCameraInfo.put("rtsp_url", rtspUrl)

        // The video size comes from the first media profile of the current ONVIF camera. A zero or
        // missing value leaves the previously stored size untouched; for example, with no profiles
        // both values are 0 and neither key is written.
        val width = OnvifConfig.DEFAULT_CONFIG.mediaProfiles.firstOrNull()?.width() ?: 0
        val height = OnvifConfig.DEFAULT_CONFIG.mediaProfiles.firstOrNull()?.height() ?: 0
        if (width > 0)
            ipExternalCameraInfo.put("video_width", width)
        if (height > 0)
            ipExternalCameraInfo.put("video_height", height)

        // The password is left out of the log
        val loggedInfo = JSONObject(ipExternalCameraInfo.toString())
        // The copy is made through a JSON text round trip, so removing the key here leaves
        // ipExternalCameraInfo, which is stored next, still holding the password.
        loggedInfo.remove("password")
        AppLog.log("SettingCameraIPFragment @save $loggedInfo")

        // Stored under the same key onViewCreated reads, so the next opening of the dialog
        // restores these values.
        NotificationEngine.getInstance().identityStore.putString(
            "EXTERNAL_ONVIF_CAMERA_INFO",
            ipExternalCameraInfo.toString(),
            true
        )
    }

    fun setListener(listener: OnCameraInfoListener) {
        this.listener = listener
    }

    /**
     * Sizes the dialog window by orientation. In landscape the width is 75% of screenSize and the
     * height fills the parent; in portrait the width fills the parent and the height is 85%. For
     * example, a screenSize of 1200 gives 900 wide in landscape or 1020 high in portrait. Returns
     * early when there is no dialog.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog ?: return
        val width: Int = if (resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        ) {
            (screenSize * 0.75f).toInt()
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
        val height: Int = if (resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        ) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            (screenSize * 0.85f).toInt()
        }
        dialog.window!!.setLayout(width, height)
    }


    /**
     * The order here matters: settings are saved and handed to the listener first, then the RTSP
     * player is stopped and its listeners removed, and finally the shared ONVIF camera's request
     * listener is cleared.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.let {
            saveSettings()
            it.onCameraInfoSaved(dialog, ipExternalCameraInfo)
        }
        rtspHandler?.let { handler ->
            if (handler.isStreaming) {
                handler.stop()
            }
            handler.setRtspListener(null)
            handler.setDecoderListener(null)
        }
        OnvifConfig.DEFAULT_CONFIG.setRequestListener(null)
    }

    /**
     * Saves and notifies again when a listener is set, passing the current dialog, which the
     * listener's nullable parameter accepts.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        listener?.let {
            saveSettings()
            it.onCameraInfoSaved(dialog, ipExternalCameraInfo)
        }
    }


    /**
     * Runs on the main thread until searching turns false, rewriting cameraName every 300 ms with
     * the searching text up to its first dot plus a dot suffix. The suffix doubles each step: '.',
     * '..', '....', and then eight characters exceeds 5 and resets to '.', so the cycle shows 1, 2
     * and 4 dots.
     */
    private fun animateDiscovering() {
        lifecycleScope.launch(Dispatchers.Main) {
            searching = true
            var i = "."
            val hintTxt = getString(R.string.searching).substringBefore(".")
            while (searching) {
                viewConfigIpCameraBinding.cameraName.setText(hintTxt + i)
                i += i
                if (i.length > 5) {
                    i = "."
                }
                delay(300)
            }
        }
    }

    /**
     * Shows typeAdapter, with labels as primary and addresses as secondary items, as a list. A tap
     * applies the choice and closes the list.
     */
    private fun showTypeDialog() {

        val themeID: Int = com.pelnerio.facepro.R.style.Theme_AppCompat_DayNight_Dialog
        val alertDialog = AlertDialog.Builder(activity!!, themeID)
        alertDialog.setTitle(R.string.ip_camera)

        alertDialog.setAdapter(typeAdapter) { dialog, position ->
            onTypeSelected(position)
            dialog.dismiss()
        }
        alertDialog.create().show()
    }

    /**
     * Selection is matched by address rather than index: every device whose address equals the
     * picked entry's address is marked selected, and all others are cleared.
     */
    private fun onTypeSelected(position: Int) {
        viewConfigIpCameraBinding.cameraName.setText(labels[position])
        viewConfigIpCameraBinding.serverAddress.setText(addresses[position])
        devices.forEach {
            it.isSelected = it.address == addresses[position]
        }
        typeAdapter.selectedIndex = position
    }

    /**
     * Connect and stream video via Rtsp Protocol
     */
    private fun startStream(uri: String?) {
        AppLog.log("Start streaming from: $uri")
        // Returns without doing anything for a null or empty URI. The RTSP client is created once
        // and reused, and a running stream is stopped before the listeners are attached again.
        if (uri.isNullOrEmpty()) {
            return
        }
        streamUri = Uri.parse(uri)
        if (rtspHandler == null) {
            rtspHandler = RtspClient()
        }
        rtspHandler?.let { player ->
            if (player.isStreaming) {
                player.stop()
            }

            player.setRtspListener(rtspStatusListener)
            player.setDecoderListener(videoDecoderListener)
            // Plays into the surface from surfaceCallback with empty username and password
            // arguments and a fixed user agent. The lateinit surface throws if surfaceCreated has
            // not run yet.
            player.play(
                surface,
                uri = streamUri!!,
                "", "",
                userAgent = "rtsp-client-android",
            )

            player.setPlayback(playback = true, initWithKeyFrame = false)
        }
    }

    /** -----------------------------
     *  Connect camera
     *  ------------------------------ **/
    fun connectCamera() {
        // Starts a new ONVIF session when the shared camera has no stream URI, no profile token,
        // or an address different from the typed server address. Otherwise the URI it already
        // holds is reused without any request.
        if (OnvifConfig.DEFAULT_CONFIG.streamUri.isNullOrEmpty() ||
            !OnvifConfig.DEFAULT_CONFIG.hasProfileToken() ||
            OnvifConfig.DEFAULT_CONFIG.address != viewConfigIpCameraBinding.serverAddress.text.toString()
        ) {
            val ip = viewConfigIpCameraBinding.serverAddress.text.toString()
            val login = viewConfigIpCameraBinding.username.text.toString()
            val password = viewConfigIpCameraBinding.password.text.toString()
            // All three fields must be non-empty. The new camera replaces
            // OnvifConfig.DEFAULT_CONFIG before connect, and because this fragment is its request
            // listener, each response arrives in requestPerformed, which drives the remaining
            // steps.
            if (ip.isNotEmpty() && login.isNotEmpty() && password.isNotEmpty()) {
                OnvifCamera(
                    ip, login, password
                ).also { camera ->
                    OnvifConfig.DEFAULT_CONFIG = camera
                    camera.setRequestListener(this)
                }
                OnvifConfig.DEFAULT_CONFIG.connect()
            } else {
                Toast.makeText(
                    activity,
                    "Please enter an IP Address login and password",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            // Reuse path: shows the URI and PTZ controls and plays straight away, whereas on the
            // connect path requestPerformed does this after the GetStreamURI response.
            val streamUri = OnvifConfig.DEFAULT_CONFIG.streamUri
            if (streamUri != null) {
                viewConfigIpCameraBinding.rtspUrlInput.setText(streamUri)
                viewConfigIpCameraBinding.ptzMenu.visibility = View.VISIBLE
                startStream(streamUri)
            } else {
                Toast.makeText(activity, "RTSP URI haven't been retrieved", Toast.LENGTH_SHORT)
                    .show()
            }
            return
        }
    }

    private fun onStartStreamClick(binding: ViewConfigIpCameraBinding, view: View) {
        val uri = binding.rtspUrlInput.text.toString()
        startStream(uri)
    }

    /** -----------------------------
     *  PTF Events, which normally camera knows them
     *  ------------------------------ **/
    override fun onAntibandingSelected(selectedValue: Int) {
    }

    override fun onExposureAutoChanged(isAutoExposureOn: Boolean) {
    }

    /**
     * A long press starts continuous movement in the button's direction or zoom, and
     * onLongPressReleased stops it.
     */
    override fun onLongPress(view: View) {
        val id = view.id
        AppLog.log("SCIPF onLongPress2 ")
        when (id) {
            // PTZ (onvif)
            R.id.btnMoveUp -> OnvifConfig.DEFAULT_CONFIG.startMove(JsonMessage.VALUE_UP, continuous = true)
            R.id.btnMoveDown -> OnvifConfig.DEFAULT_CONFIG.startMove(JsonMessage.VALUE_DOWN, continuous = true)
            R.id.btnMoveLeft -> OnvifConfig.DEFAULT_CONFIG.startMove(JsonMessage.VALUE_LEFT, continuous = true)
            R.id.btnMoveRight -> OnvifConfig.DEFAULT_CONFIG.startMove(JsonMessage.VALUE_RIGHT, continuous = true)
            R.id.btnMoveLeftDown -> OnvifConfig.DEFAULT_CONFIG.startMove(JsonMessage.VALUE_LEFTDOWN, continuous = true)
            R.id.btnMoveRightDown -> OnvifConfig.DEFAULT_CONFIG.startMove(JsonMessage.VALUE_RIGHTDOWN, continuous = true)
            R.id.btnMoveRightUp -> OnvifConfig.DEFAULT_CONFIG.startMove(JsonMessage.VALUE_RIGHTUP, continuous = true)
            R.id.btnMoveLeftUp -> OnvifConfig.DEFAULT_CONFIG.startMove(JsonMessage.VALUE_LEFTUP, continuous = true)
            R.id.ivZoomIn -> OnvifConfig.DEFAULT_CONFIG.startMove(JsonMessage.VALUE_ZOOM_IN, continuous = true)
            R.id.ivZoomOut -> OnvifConfig.DEFAULT_CONFIG.startMove(JsonMessage.VALUE_ZOOM_OUT, continuous = true)
        }
    }

    /**
     * Zoom buttons stop with panTilt false and every other view with panTilt true, matching the
     * kind of movement the long press started.
     */
    override fun onLongPressReleased(view: View) {
        val id = view.id
        AppLog.log("SCIPF onLongPressReleased ")
        val panTilt = when (id) {
            R.id.ivZoomIn, R.id.ivZoomOut -> false
            else -> true
        }
        OnvifConfig.DEFAULT_CONFIG.stopMovement(panTilt)
    }

    /**
     * A short tap moves one step through moveOnce, and the six position labels map to presets 1 to
     * 6 through switchPreset.
     */
    override fun onClick(view: View) {
        val id = view.id
        AppLog.log("SCIPF onClick ")
        when (id) {
            // PTZ (onvif)
            R.id.btnResetPosition -> OnvifConfig.DEFAULT_CONFIG.resetPosition()
            R.id.tvPosition1 -> switchPreset(1)
            R.id.tvPosition2 -> switchPreset(2)
            R.id.tvPosition3 -> switchPreset(3)
            R.id.tvPosition4 -> switchPreset(4)
            R.id.tvPosition5 -> switchPreset(5)
            R.id.tvPosition6 -> switchPreset(6)
            R.id.btnMoveUp -> OnvifConfig.DEFAULT_CONFIG.moveOnce(JsonMessage.VALUE_UP)
            R.id.btnMoveDown -> OnvifConfig.DEFAULT_CONFIG.moveOnce(JsonMessage.VALUE_DOWN)
            R.id.btnMoveLeft -> OnvifConfig.DEFAULT_CONFIG.moveOnce(JsonMessage.VALUE_LEFT)
            R.id.btnMoveRight -> OnvifConfig.DEFAULT_CONFIG.moveOnce(JsonMessage.VALUE_RIGHT)
            R.id.btnMoveLeftDown -> OnvifConfig.DEFAULT_CONFIG.moveOnce(JsonMessage.VALUE_LEFTDOWN)
            R.id.btnMoveRightDown -> OnvifConfig.DEFAULT_CONFIG.moveOnce(JsonMessage.VALUE_RIGHTDOWN)
            R.id.btnMoveRightUp -> OnvifConfig.DEFAULT_CONFIG.moveOnce(JsonMessage.VALUE_RIGHTUP)
            R.id.btnMoveLeftUp -> OnvifConfig.DEFAULT_CONFIG.moveOnce(JsonMessage.VALUE_LEFTUP)
            R.id.ivZoomIn -> OnvifConfig.DEFAULT_CONFIG.moveOnce(JsonMessage.VALUE_ZOOM_IN)
            R.id.ivZoomOut -> OnvifConfig.DEFAULT_CONFIG.moveOnce(JsonMessage.VALUE_ZOOM_OUT)
        }
    }

    /**
     * The PTZ menu's go-to toggle decides the call: when it is off, setPreset is called, and when
     * it is on, gotoPreset is called. The number is passed as text, for example '3'.
     */
    private fun switchPreset(position: Int) {
        if (!viewConfigIpCameraBinding.ptzMenu.isGoPosSelected)
            OnvifConfig.DEFAULT_CONFIG.setPreset(position.toString())
        else
            OnvifConfig.DEFAULT_CONFIG.gotoPreset(position.toString())
    }

    /** -----------------------------
     *  Listener for onvif events
     *  ------------------------------ **/
    override fun requestPerformed(response: OnvifResponse) {
        AppLog.log("@requestPerformed ${response.request.type.name} ? ${!response.isFailed} - ${response.getLabel()}")
        response.let {
            // Failures of GetProfiles and GetStreamURI are logged with the response content and
            // shown as a toast; other failures reach only the log line above.
            if (it.isFailed
                && (it.request.type == OnvifRequest.Type.GetProfiles
                        || it.request.type == OnvifRequest.Type.GetStreamURI)
            ) {
                Log.e("ERROR", "request failed: ${it.request.type} \n Response: ${it.getContent()}")
                Toast.makeText(
                    activity,
                    "⛔️ Request failed: ${it.request.type}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Each response triggers the next request. GetServices leads to GetDeviceInformation,
        // which leads to GetProfiles whether or not it succeeded. GetProfiles asks for the stream
        // URI on success and creates profiles on failure, and CreateProfiles then requests the
        // URI. A GetStreamURI response shows the controls and starts playback.
        when (response.request.type) {
            OnvifRequest.Type.GetServices -> OnvifConfig.DEFAULT_CONFIG.getDeviceInformation()
            OnvifRequest.Type.GetDeviceInformation -> {
                if (!response.isFailed) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        viewConfigIpCameraBinding.statusText.text = getString(R.string.connected)
                    }
                }
                OnvifConfig.DEFAULT_CONFIG.getProfiles()
            }
            OnvifRequest.Type.GetProfiles -> {
                if (!response.isFailed) {
                    OnvifConfig.DEFAULT_CONFIG.requestStreamUri()
                } else {
                    OnvifConfig.DEFAULT_CONFIG.createProfiles()
                }
            }
            OnvifRequest.Type.GetProfiles10 -> {
                if (!response.isFailed) {
                    OnvifConfig.DEFAULT_CONFIG.requestStreamUri()
                } else {
                    OnvifConfig.DEFAULT_CONFIG.getProfiles10()
                }
            }
            OnvifRequest.Type.CreateProfiles -> OnvifConfig.DEFAULT_CONFIG.requestStreamUri()
            // PTZ (onvif)
            OnvifRequest.Type.PTZNodes -> OnvifConfig.DEFAULT_CONFIG.getPtzNodes()
            // Like PTZNodes above, each PTZ response type calls the matching PTZ getter on the
            // shared camera.
            OnvifRequest.Type.PTZConfiguration -> OnvifConfig.DEFAULT_CONFIG.getPtzConfiguration()
            OnvifRequest.Type.PTZCompatibleConfigurations -> OnvifConfig.DEFAULT_CONFIG.getPtzCompatibleConfigurations()
            OnvifRequest.Type.PTZMetadataConfiguration -> OnvifConfig.DEFAULT_CONFIG.getPtzMetadataConfiguration()
            OnvifRequest.Type.PTZGetPreset -> OnvifConfig.DEFAULT_CONFIG.getPtzPreset()
            OnvifRequest.Type.PTZStatus -> OnvifConfig.DEFAULT_CONFIG.getPtzStatus()
            OnvifRequest.Type.GetStreamURI -> {
                // Stops here once the fragment is detached, so the views are not updated after the
                // dialog has gone.
                if (isDetached) return
                val streamUri = OnvifConfig.DEFAULT_CONFIG.streamUri
                if (streamUri != null) {
                    // Shows the stream menu and PTZ controls, fills the RTSP field and starts
                    // playback. The icon is hidden before setText, and the field's watcher then
                    // decides its visibility by comparing the new text with the same URI.
                    viewConfigIpCameraBinding.streamMenuButton.visibility = View.VISIBLE
                    viewConfigIpCameraBinding.disconnectIcon.visibility = View.GONE
                    viewConfigIpCameraBinding.rtspUrlInput.setText(streamUri)
                    viewConfigIpCameraBinding.ptzMenu.visibility = View.VISIBLE
                    startStream(streamUri)
                }
            }
            else -> {}
        }
    }

    /** -----------------------------
     *  RtspClient Listeners
     *  ------------------------------ **/
    private val surfaceCallback: SurfaceHolder.Callback = object : SurfaceHolder.Callback {
        // Stores the Surface that startStream later passes to the player.
        override fun surfaceCreated(holder: SurfaceHolder) {
            AppLog.log("surfaceCreated()")
            surface = holder.surface
        }

        override fun surfaceChanged(
            holder: SurfaceHolder,
            format: Int, width: Int, height: Int,
        ) {
            AppLog.log("surfaceChanged(format=$format, width=$width, height=$height)")
            // Keeps the latest surface size in the width and height fields, replacing the
            // 1920x1080 defaults.
            this@SettingCameraIPFragment.width = width
            this@SettingCameraIPFragment.height = height
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            AppLog.log("surfaceDestroyed()")
            // Stops a running stream when its target surface is destroyed. The client itself is
            // kept for a later startStream.
            rtspHandler?.takeIf { it.isStreaming }?.stop()
        }
    }

    /**
     * Status callbacks from the RTSP client. Only the connected and disconnected callbacks change
     * the UI, each by switching to the main thread.
     */
    private val rtspStatusListener = object : RtspClient.RtspListener {
        override fun onRtspStatusConnecting() {
            AppLog.log("onRtspStatusConnecting")
        }

        override fun onRtspStatusConnected() {
            AppLog.log("onRtspStatusConnected")
            lifecycleScope.launch(Dispatchers.Main) {
                viewConfigIpCameraBinding.statusText.text = getString(R.string.connected)
            }
        }

        override fun onRtspStatusDisconnecting() {
            AppLog.log("onRtspStatusDisconnecting")
        }

        override fun onRtspStatusDisconnected() {
            AppLog.log("onRtspStatusDisconnected")
            lifecycleScope.launch(Dispatchers.Main) {
                // After a disconnect, the play icon reappears so the typed URL can be started
                // again.
                viewConfigIpCameraBinding.disconnectIcon.visibility = View.VISIBLE
            }
        }

        override fun onRtspStatusFailed(message: String?) {
            AppLog.log("onRtspStatusFailed: $message")
        }

        override fun onRtspStatusFailedUnauthorized() {
            AppLog.log("onRtspStatusFailedUnauthorized")
        }
    }

    private val videoDecoderListener = object : VideoDecodeThread.VideoDecodeListener {
        override fun onVideoDecoderStarted() {
            AppLog.log("onVideoDecoderStarted()")
        }

        override fun onVideoDecoderStopped() {
            AppLog.log("onVideoDecoderStopped()")
        }

        override fun onVideoDecoderFailed(message: String?) {
            AppLog.log("onVideoDecoderFailed(message='$message')")
        }

        override fun onVideoDecoderFirstFrameRendered() {
            AppLog.log("onVideoDecoderFirstFrameDecoded()")
            // The first rendered frame hides the play icon and the status text, leaving only the
            // video.
            lifecycleScope.launch(Dispatchers.Main) {
                viewConfigIpCameraBinding.disconnectIcon.visibility = View.GONE
                viewConfigIpCameraBinding.statusText.visibility = View.GONE
            }
        }

        override fun onVideoDecoderFormatChanged(width: Int, height: Int) {
            AppLog.log("onVideoDecoderFormatChanged(width=$width, height=$height)")
            // Keep the surface at the video's aspect ratio
            val videoSurface = viewConfigIpCameraBinding.surfaceView
            // Sets the ConstraintLayout dimension ratio to the decoded size; for example, a
            // 1280x720 stream gives '1280:720'. Reassigning layoutParams below makes the view lay
            // out again.
            val vP = videoSurface.layoutParams as ConstraintLayout.LayoutParams
            vP.dimensionRatio = "$width:$height"
            AppLog.log("updateLayoutParams(width=$width, height=$height, ratio=${width.toFloat() / height.toFloat()})")
            videoSurface.layoutParams = vP
        }
    }
}
