/*
 * Builds the SOAP body for an ONVIF PTZ SetPreset call, using the preset token also as the preset
 * name.
 */
package onvif.soap

abstract class PtzRequests
{
    companion object PtzRequestBuilder
    {
        fun buildSetPreset(profileToken:String,presetToken: String) : String
        {
            return "<SetPreset xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">" +
                    "<ProfileToken>$profileToken</ProfileToken><PresetToken>$presetToken</PresetToken><PresetName >$presetToken</PresetName ></SetPreset>"
        }
    }
}
