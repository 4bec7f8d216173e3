/*
 * Chat history event carrying a message's text, attachment details (paths, URLs, file and image
 * data), a burn delay, private-message and system-notification markers, and per-language
 * translations. Translations live in five slots, for en, vi, ko, zh-CN and zh-TW.
 * setTranlsateContent fills the target slot, stamps the source slot with the same-language marker
 * and notifies observers. The language query methods read those slots back, and most other members
 * are plain field accessors.
 */
package org.norlevan.ngn.model;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;

import org.norlevan.ngn.media.NgnMediaType;

public class NgnHistorySMSEvent extends NgnHistoryEvent {
	
    /**
     * Matched as a substring of the sender or the remote party by isSystemNotification.
     */
    public static final String STRING_SYSTEM_NOTIFICATION = "system_notification";
    /**
     * privateType must equal this exactly for isPrivateMessage to be true.
     */
    public static final String STRING_SF_PRIVATE = "sfprivate";
    public static final String STRING_SF_EXCEPTION = "sfexception";

    public static final String NAVER_NOT_SUPPORT_LANGUAGE_CODE = "N2MT04";
    /**
     * Written into a translation slot to mark that slot as the original message's language rather
     * than a translation.
     */
    public static final String NAVER_SAME_LANGUAGE_CODE = "N2MT05";

	private static final long serialVersionUID = 3330262307124055277L;

	private int imageWidth = 0;
	private int imageHeight =  0;
	private long fileSize = 0;
	/**
	 * -1 means no burning; needBurning turns true for 0 or any higher value.
	 */
	private int burningDelay = -1;
	private boolean hasOpened =  false;
	private boolean isSeen;
	private boolean isProcessingCreateThumbnail = false;
	private boolean isProcessingFileAttach = false;
	private boolean isOfflineMessage = false;

	private int imType;
	private String content;
	private String contentEn;
	private String localPath;
	private String remoteUrl;
	private String fileName;
	private String fileMime;
	private String info;
	private String imageDimension;
	private String imageThumbnail;
	private String imageThumbnailRemote;
    private String sender;
    private String uniqueId;
    /**
     * These start as "" rather than null, so isPrivateMessage stays false until both the target id
     * and the type are set.
     */
    private String privateTargetId = "";
    private String privateType = "";
    private String privateState = "";
    
    private String pathUrl;
    private String viewerUrl;

    private String channelId;
    private String contentVi;
    private String contentKo;
    private String contentCn;
    private String contentTw;

    public void setPathUrl(String pathUrl) {
        this.pathUrl = pathUrl;
    }

    public String getPathUrl() {
        return pathUrl;
    }

    public void setViewerUrl(String viewerUrl) {
        this.viewerUrl = viewerUrl;
    }

    public String getViewerUrl() {
        return viewerUrl;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return this.channelId;
    }

    public void setContentEn(String contentEn) {
        this.contentEn = contentEn;
    }

    public String getContentEn() {
        return this.contentEn;
    }

    public void setContentVi(String contentVi) {
        this.contentVi = contentVi;
    }

    public String getContentVi() {
        return this.contentVi;
    }

    public void setContentKo(String contentKo) {
        this.contentKo = contentKo;
    }

    public String getContentKo() {
        return this.contentKo;
    }

    public void setContentCn(String contentCn) {
        this.contentCn = contentCn;
    }

    public String getContentCn() {
        return this.contentCn;
    }

    public void setContentTw(String contentTw) {
        this.contentTw = contentTw;
    }

    public String getContentTw() {
        return this.contentTw;
    }
    
	/**
	 * Package-private; it gives a Failed event with no remote party.
	 */
	NgnHistorySMSEvent(){
		this(null, StatusType.Failed);
	}

	/**
	 * The media type is always Chat; a Draft status also presets the sender "me" and a fixed
	 * unique id.
	 */
	public NgnHistorySMSEvent(String remoteParty, StatusType status){
		super(NgnMediaType.Chat, remoteParty);
		super.setStatus(status);
		if(status == StatusType.Draft){
			setSender("me");
			setUniqueId("111");
		}
	}

    /**
     * Walks en, vi, ko, zh-CN and zh-TW in that order, skips the slot named by language and
     * returns the first non-empty slot, else "". With language "en", contentEn "a" and contentVi
     * "b", it returns "b". A slot holding the same-language marker counts as non-empty and is
     * returned as it stands.
     */
    public String getAnyTranslationText(String language) {
        if (!"en".equals(language) && !TextUtils.isEmpty(getContentEn())) return getContentEn();
        else if (!"vi".equals(language) && !TextUtils.isEmpty(getContentVi())) return getContentVi();
        else if (!"ko".equals(language) && !TextUtils.isEmpty(getContentKo())) return getContentKo();
        else if (!"zh-CN".equals(language) && !TextUtils.isEmpty(getContentCn())) return getContentCn();
        else if (!"zh-TW".equals(language) && !TextUtils.isEmpty(getContentTw())) return getContentTw();
        else return "";
    }

    /**
     * Never null; missing content reads as "", so getDisplayContent and getMessageInDetails never
     * see null here.
     */
    public String getContent() {
        return content==null? "": content;
    }
    
	public void setContent(String content) {
		this.content = content;
	}
	
	public int getImType() {
		return imType;
	}

	public void setImType(int imType) {
		this.imType = imType;
	}

	/**
	 * Only the &lt; and &gt; entities are turned back into characters; other entities stay as
	 * written. Web URLs become clickable spans.
	 */
	public SpannableStringBuilder getDisplayContent() {
        String newcontent = getContent().replaceAll("&lt;", "<");
        newcontent = newcontent.replaceAll("&gt;", ">");
		SpannableStringBuilder ssb = new SpannableStringBuilder(newcontent);
		// Only web URLs are linked; phone numbers and email addresses stay plain text.
		Linkify.addLinks(ssb, Linkify.WEB_URLS);
        return ssb;
    }

    @Override
    public String getDisplayName() {
        // Falls back to the remote party on the first call and caches it in mDisplayName, so a
        // later change of remote party is not picked up once a name is set.
        if (this.mDisplayName == null) {
            this.mDisplayName = this.getRemoteParty();
        }
        return this.mDisplayName;
    }
	
	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileMime() {
		return fileMime;
	}

	public void setFileMime(String fileMime) {
		this.fileMime = fileMime;
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
    public boolean hasOpened() {
        return hasOpened;
    }

    public void setOpened(boolean hasOpened) {
        this.hasOpened = hasOpened;
    }

	/**
	 * Debug dump built from the getters, so content and display name appear with their fallbacks
	 * applied.
	 */
	public String getMessageInDetails(){
		String content = 
		"{dbi=" +getDBId()
		+", uid=" +getUniqueId()
		+", rp=" +getRemoteParty()
		+", start-time=" +getStartTime()
		+", end-time=" +getEndTime()
		+", sender=" +getSender()
		+", status=" +getStatus()
		+", type=" +getImType()
		+", displayname="  + getDisplayName()
		+", mediatype=" +getMediaType().name()
		+", content=" +getContent()
		+", info=" +getInfo()
		+", localurl=" +getLocalPath()
		+", remoteurl=" +getRemoteUrl()
		+", burning-delay ? " + getBurningDelay()
		+", filename=" +getFileName()
		+", filemime=" +getFileMime()
		+", filesize=" +getFileSize()
		+", callcode=" +getCallCode()
		
		+", imgDimension=" + getImageDimension()
		+", thumb=" + getImageThumbnail()
		+", thumbRemote="+ getImageThumbnailRemote()
		+", imgW=" +getImageWidth()
		+", imgH=" +getImageHeight()
		
		+", upload%=" +getUploadPercent()
		+", download%=" +getDownloadPercent()
        + ", pathUrl=" +getPathUrl()
        + ", viewerUrl=" +getViewerUrl()
        + ", channelId=" +getChannelId() +"}";
		
		return content;
	}
	
	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
	
	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	public void setBurningDelay(int delay) {
	    burningDelay = delay;
	}
	
	public int getBurningDelay() {
	    return burningDelay;
	}
	
	/**
	 * A delay of 0 already counts as burning; only -1 or lower turns it off.
	 */
	public boolean needBurning() {
	    return burningDelay > -1;
	}
	
	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int width) {
		this.imageWidth= width;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int height) {
		this.imageHeight= height;
	}

	/**
	 * The raw string is stored before parsing, and an empty one leaves width and height unchanged.
	 * Otherwise it expects "WxH", so "640x480" sets width 640 and height 480.
	 */
	public void setImageDimension(String dimension){
		this.imageDimension = dimension;
		if(TextUtils.isEmpty(dimension)){
			return;
		}
		String[] array = dimension.split("x");
		setImageWidth(Integer.parseInt(array[0]));
		setImageHeight(Integer.parseInt(array[1]));
	}
	
	public String getImageDimension() {
		return imageDimension;
	}
	
	public String getImageThumbnail() {
		return imageThumbnail;
	}

	public void setImageThumbnail(String filePath) {
		this.imageThumbnail= filePath;
	}
	
	public String getImageThumbnailRemote() {
		return imageThumbnailRemote;
	}

	public void setImageThumbnailRemote(String thumbnailRemote) {
		this.imageThumbnailRemote= thumbnailRemote;
	}

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean isSeen) {
        this.isSeen = isSeen;
    }

	public boolean isProcessingCreateThumbnail() {
		return isProcessingCreateThumbnail;
	}
	
	public void setProcessingCreateThumbnail(boolean isProcessingCreateThumbnail) {
		this.isProcessingCreateThumbnail = isProcessingCreateThumbnail;
	}

    public void setOfflineMessage(boolean isOfflineMessage)
    {
        this.isOfflineMessage = isOfflineMessage;
    }
	
	public boolean isOfflineMessage()
    {
		return isOfflineMessage;
    }
	
	public void setProcessingFileAttach(boolean isProcessing) {
		isProcessingFileAttach = isProcessing;
	}
	
	public boolean isProcessingFileAttach() {
		return isProcessingFileAttach;
	}

	public void setPrivateTargetId(String id) {
		this.privateTargetId = id;
	}
	
	public String getPrivateTargetId() {
		return privateTargetId;
	}
    
	/**
	 * Needs both a non-empty target id and privateType equal to STRING_SF_PRIVATE; a target id
	 * alone is not enough.
	 */
	public boolean isPrivateMessage()
	{
		return !TextUtils.isEmpty(getPrivateTargetId())
				&& STRING_SF_PRIVATE.equals(privateType);
	}
	
	public void setPrivateType(String type) {
		this.privateType = type;
	}

	public String getPrivateType() {
		return privateType;
	}

	public void setPrivateState(String state) {
		this.privateState = state;
	}

	public String getPrivateState() {
		return privateState;
	}

	/**
	 * Groups as (sender check) or (remote party check), because && binds tighter than ||. The
	 * marker appearing anywhere inside either field is enough.
	 */
	public boolean isSystemNotification() {
		
		return !TextUtils.isEmpty(sender)
				&& sender.contains(STRING_SYSTEM_NOTIFICATION)
				|| 
				(
						!TextUtils.isEmpty(mRemoteParty)
						 && mRemoteParty.contains(STRING_SYSTEM_NOTIFICATION)
				)
				;
	}
	
	/**
	 * True only when the slot for systemLanguage holds the same-language marker. A slot holding a
	 * real translation, or any code outside the five listed, gives false.
	 */
	public boolean isOriginalContentSameSystemLanguage(String systemLanguage) {
		boolean result = false;
		switch (systemLanguage) {
		case "en":
			result = !TextUtils.isEmpty(getContentEn()) && NAVER_SAME_LANGUAGE_CODE.equals(getContentEn());
			break;

		case "vi":
			result = !TextUtils.isEmpty(getContentVi()) && NAVER_SAME_LANGUAGE_CODE.equals(getContentVi());
			break;

		case "ko":
			result = !TextUtils.isEmpty(getContentKo()) && NAVER_SAME_LANGUAGE_CODE.equals(getContentKo());
			break;

		case "zh-CN":
            result = !TextUtils.isEmpty(getContentCn()) && NAVER_SAME_LANGUAGE_CODE.equals(getContentCn());
			break;

		case "zh-TW":
            result = !TextUtils.isEmpty(getContentTw()) && NAVER_SAME_LANGUAGE_CODE.equals(getContentTw());
			break;
		}
		return result;
	}
	
	/**
	 * Any non-empty slot counts, including one that holds the same-language marker; codes outside
	 * the five listed give false.
	 */
	public boolean isTargetLanguageTranslated(String targetLanguage) {
		boolean result = false;
		switch (targetLanguage) {
		case "en":
			result = !TextUtils.isEmpty(getContentEn());
			break;

		case "vi":
			result = !TextUtils.isEmpty(getContentVi());
			break;

		case "ko":
			result = !TextUtils.isEmpty(getContentKo());
			break;

		case "zh-CN":
			result = !TextUtils.isEmpty(getContentCn());
			break;

		case "zh-TW":
			result = !TextUtils.isEmpty(getContentTw());
			break;
		}
		return result;
		
	}
	
	/**
	 * Writes the translation to the target slot first and the marker to the source slot second, so
	 * the marker wins when both codes match. For example, source "ko" and target "en" set
	 * contentEn to the text and contentKo to the marker. "zh" is accepted as a target for the
	 * zh-CN slot but not as a source. Unknown codes are skipped, yet observers are still notified.
	 */
	public void setTranlsateContent(String sourceTranslationLanguage, String targetTranslationLanguage, String translatedContent) {

		switch (targetTranslationLanguage) {
		case "en":
			setContentEn(translatedContent);
			break;

		case "vi":
			setContentVi(translatedContent);
			break;

		case "ko":
			setContentKo(translatedContent);
			break;

		case "zh-CN":
		case "zh":
			setContentCn(translatedContent);
			break;

		case "zh-TW":
			setContentTw(translatedContent);
			break;
		}

		// The source language slot is marked as the original content's language
		switch (sourceTranslationLanguage) {
		case "en":
			setContentEn(NAVER_SAME_LANGUAGE_CODE);
			break;

		case "vi":
			setContentVi(NAVER_SAME_LANGUAGE_CODE);
			break;

		case "ko":
			setContentKo(NAVER_SAME_LANGUAGE_CODE);
			break;

		case "zh-CN":
			setContentCn(NAVER_SAME_LANGUAGE_CODE);
			break;

		case "zh-TW":
			setContentTw(NAVER_SAME_LANGUAGE_CODE);
			break;
		}

		// Observers receive this event itself, and only after both slots have been written.
		this.setChanged();
		this.notifyObservers(NgnHistorySMSEvent.this);
	}

}
