/*
 * Builds an ONVIF PTZ Stop body that stops either pan-tilt movement, when panTilt is true, or
 * zoom, never both.
 */
package onvif.soap

abstract class StopRequests
{
    companion object StopRequestBuilder
    {
        fun buildStop(profileToken:String,panTilt:Boolean) : String
        {
            return  "<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"><ProfileToken>$profileToken</ProfileToken>" +
                    (if(panTilt) "<PanTilt>true</PanTilt>" else "<Zoom>true</Zoom>") + "</Stop>"
        }
    }
}
