package com.ixvatro.onvif.onvifcamera

/**
 * Represents a response from an ONVIF operation, including the XML payload and status.
 * Provides utility properties for accessing the payload and error information.
 */
class OnvifResponse {
    /**
     * Returns the XML payload if the request was not marked as failed.
     */
    val payload: String?
        get() = if (!mFailed) mXml else null
    /**
     * Returns the error message if the request was marked as failed.
     */
    val error: String?
        get() = if (mFailed) mXml else null

    /** Returns true if the request was marked as failed. */
    val isFailed: Boolean
        get() = mFailed
    /** The original OnvifRequest that generated this response. */
    val request: OnvifRequest

    /**
     * mXml holds either the payload or the error text. mFailed decides which getter returns it,
     * and getContent returns it either way.
     */
    private var mXml: String = ""
    private var mLabel: String = ""
    private var mFailed: Boolean = false

    /**
     * Constructs an OnvifResponse with the given request.
     * @param req The OnvifRequest that generated this response.
     */
    constructor(req: OnvifRequest){
        // Until setResult runs, the response is not failed, so error is null and payload returns
        // the initial content.
        mXml = ""
        mLabel = ""
        request = req

    }

    /**
     * Constructs an OnvifResponse with the given XML payload.
     * @param payload The XML payload string.
     */
    constructor(payload: String){
        mXml = ""
        mLabel = ""
        this.mXml = payload
        // The request is built from the same payload with type Discovery, so request always holds
        // a value.
        this.request = OnvifRequest(payload, OnvifRequest.Type.Discovery)
    }

    /** Returns the XML payload as a String. */
    fun getContent(): String = mXml

    /** Returns the label for this response. */
    fun getLabel(): String = mLabel

    /** Sets the label for this response. */
    fun setLabel(mLabel: String) {
        this.mLabel = mLabel
    }

    /**
     * Sets the result of the ONVIF operation.
     * @param failed True if the operation failed, false otherwise.
     * @param xml The XML payload or error message.
     */
    fun setResult(failed: Boolean, xml: String) {
        // Both flag and text are replaced, so a later call overrides an earlier result.
        mFailed = failed
        this.mXml = xml
    }
}
