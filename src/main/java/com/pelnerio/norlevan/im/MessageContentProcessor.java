/*
 * Sorts a message body into a numeric content type by its markers and file extension: 0 for a
 * two-character smiley code or plain text, 1 image, 2 audio, 3 video, 4 location, 5 vcard, 7
 * conference invitation, 10 ptt and 8 date separator.
 */
package com.pelnerio.norlevan.im;

import app.notification.AppContext;

import com.pelnerio.facepro.R;

import java.util.ArrayList;
import java.util.Arrays;

/*
    XMPP message content processor
 */
public class MessageContentProcessor {
    // Returns a numeric content type code for the given message content
    public int classifyContent(String content) {
        // The smiley codes are read from resources on every call, and only content of exactly two
        // characters is checked against them.
        ArrayList<String> smile_array  = new ArrayList<String>(Arrays.asList(AppContext.getContext().getResources().getStringArray(R.array.smiley_code)));
        if(content.length()==2 && smile_array.contains(content))
            return 0;
		else if ((content.startsWith("<Location>") && content.contains("</>::")) ||
                (content.startsWith("<LocalAttachment>") && content.contains("</>::") && content.substring(content.indexOf("</>::")+5).startsWith("<Location>")))
            return 4;   // location
        else if ((content.toLowerCase().startsWith("http") || content.startsWith("<LocalAttachment>")) && 
                (content.toLowerCase().endsWith(".jpg") || content.toLowerCase().endsWith(".gif") ||
				content.toLowerCase().endsWith(".bmp") || content.toLowerCase().endsWith(".png") ) )
            return 1;   // image
		else if ((content.toLowerCase().startsWith("http") || content.startsWith("<LocalAttachment>")) &&
				(content.toLowerCase().endsWith(".amr") || content.toLowerCase().endsWith(".mp3") ||
						content.toLowerCase().endsWith(".m4a") || content.toLowerCase().endsWith(".wav") ||
						content.toLowerCase().endsWith(".au")) )
            return 2;   // audio
		else if ((content.toLowerCase().startsWith("http") || content.startsWith("<LocalAttachment>")) &&
				 (content.toLowerCase().endsWith(".3gp") || content.toLowerCase().endsWith(".mp4") ||
				 content.toLowerCase().endsWith(".wmv") || content.toLowerCase().endsWith(".avi") ||
				 content.toLowerCase().endsWith(".flv") ))
            return 3;   // video
		else if ((content.toLowerCase().startsWith("http") || content.startsWith("<LocalAttachment>")) &&
                content.toLowerCase().endsWith(".vcf"))
            return 5;   // vcard
        else if(content.startsWith("<?xml version=\"1.0\"") && content.contains("<conference"))
            return 7;   // conference invitation
        else if(content.startsWith("<?xml version=\"1.0\"") && content.contains("<ptt"))
            return 10;  // ptt
		else if(content.contains("<<mm_date_separator>>"))
			return 8;   // date separator
        else
            return 0;
    }

    /**
     * classifyContent returns plain ints, not these constants, and the orders differ: Image has
     * ordinal 2 while images are classified as 1.
     */
    public enum MessageType {
        Unknown,
        Text,
        Image,
        Audio,
        Video,
        Location,
        VCard,
        Whiteboard,
        Ptt,
        Separator,
        Offline
    }
}
