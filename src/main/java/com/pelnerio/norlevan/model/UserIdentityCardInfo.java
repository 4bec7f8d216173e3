/*
 * Holds a user's identity-card and contact details, the roles they are checked for, and a card
 * picture, and turns a subset of these into a JSON string. The setters fill related fields in
 * groups. savePicture stores a bitmap as a PNG in the app directory, then tries to replace it with
 * an encrypted copy, leaving pictureLocalPath on whichever file remains. toJsonContent reads the
 * current field values, so the setters and flags must be filled before it is called.
 */
package com.pelnerio.norlevan.model;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import oauth.OAuthClient;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.utils.StringUtil;

import app.util.MediaFileHelper;

import app.notification.AppContext;

public class UserIdentityCardInfo implements Serializable {
    public String idNumber;
    public String name;
    public String sex; // nam-nu
    public String ethnicity; //dan toc
    public String birthday;
    public String address;
    public String phoneNumber;
    /**
     * Not set by the constructor or any setter, so it stays null unless it is assigned directly
     * before toJsonContent.
     */
    public String billingAddress;

    /**
     * Role flags, written by toJsonContent as the strings "1" or "0".
     */
    public boolean checkedLegalRepresentative;
    public boolean checkedChargeOfFinance;
    public boolean checkedTaxClerk;
    public boolean checkedInvoiceClerk;
    public boolean checkedBusinessResponsible;

    /**
     * pictureUrl is written into the JSON. pictureLocalPath is set only by savePicture and is not
     * part of the JSON.
     */
    public String pictureUrl = "";
    public String pictureLocalPath;
    public String idAuthority = "";
    public String idValidityDuration = "";
    public String phoneModel = "";
    public String phoneSerialNumber = "";

    /**
     * Sets every other text field to an empty string except billingAddress and pictureLocalPath,
     * so the setters are optional for those fields.
     */
    public UserIdentityCardInfo(String idNumber, String name) {
        this.idNumber = idNumber;
        this.name = name;
        ethnicity = birthday = address = phoneNumber = sex = "";
        pictureUrl = "";
        idAuthority = "";
        idValidityDuration = "";
        phoneModel = "";
        phoneSerialNumber = "";
    }

    ////////////// SAMPLE USE CASE //////////////////
    public static UserIdentityCardInfo createSampleInfo() {
        // Fills every field group with fixed demo values plus the current device's model and
        // serial from Build.
        UserIdentityCardInfo idCardInfo = new UserIdentityCardInfo("777101777", "Thu Pham");
        idCardInfo.setGeneralUserInfo("Ng\u01B0\u1EDDi Kinh", "Male", "2018.10.04",
                "27 Sample street, District 5, Ho Chi Minh, Viet Nam. \u4F60\u597D\u4E2D\u56FD", "840000000000");
        idCardInfo.setIdentityPicture("http://service.example/api.php?action=avatar&user_id=100000&cookie=COOKIE_PLACEHOLDER");
        idCardInfo.setIdentityAuthority("Ba Ria Vung Tau police", "1/1/2005 - 31/12/2080");
        idCardInfo.setPhoneInformation(Build.MODEL, Build.SERIAL);

        return idCardInfo;
    }

    public String getPictureLocalPath() {
        return pictureLocalPath;
    }

    /**
     * Each call writes new files named with a random UUID, so earlier pictures are not
     * overwritten. pictureLocalPath points to the PNG first, so it still names a readable file if
     * encryption throws or returns null. Only on success does it move to the encrypted file, and
     * the PNG is then deleted.
     */
    public void savePicture(Bitmap bitmap) {
        // 1. Save the picture to local file
        String uUid = UUID.randomUUID().toString();
        // Absolute path of the form Card_<uuid>.png under the app directory.
        String filePath = AppContext.getDirectory().getAbsolutePath() + "/Card_" + uUid + ".png";
        MediaFileHelper.saveBitmapToFile(bitmap, new File(filePath), Bitmap.CompressFormat.PNG, false);

        pictureLocalPath = filePath;

        // 2. Encrypt the picture for secure
        try {
            // The encrypted target shares the UUID but has no extension. It is created empty
            // before encryptFile writes into it.
            File encFile = new File(AppContext.getDirectory(), "Card_" + uUid);
            encFile.createNewFile();
            File decFile = OAuthClient.encryptFile(new File(filePath), encFile);
            if (decFile != null) {
                Log.e("IdCardInfo", "Encrypted file len: " + decFile.length());
                // Uses the file returned by encryptFile, which is not required to be encFile
                // itself.
                pictureLocalPath = decFile.getAbsolutePath();

                File removeFile = new File(filePath);
                removeFile.delete();
            }
        } catch (Exception e) {
            // Failures are only logged. The method returns normally, with pictureLocalPath left as
            // it was set before the failure.
            Log.e("IdCardInfo", "Encrypt/Decrypt encounter a problem!");
            e.printStackTrace();
        }
    }

    public void setGeneralUserInfo(String ethnicity, String sex, String birthday, String address, String phoneNumber) {
        this.ethnicity = ethnicity;
        this.sex = sex;
        this.birthday = birthday;
        this.address = address;
        this.phoneNumber = phoneNumber;
    }

    public void setIdentityAuthority(String idAuthority, String idValidityDuration) {
        this.idAuthority = idAuthority;
        this.idValidityDuration = idValidityDuration;
    }

    public void setIdentityPicture(String fileUrl) {
        this.pictureUrl = fileUrl;
    }

    public void setPhoneInformation(String phoneModel, String phoneSerialNumber) {
        this.phoneModel = phoneModel;
        this.phoneSerialNumber = phoneSerialNumber;
    }

    /**
     * Writes only the name, id number, phone number, billing address, the five role flags and the
     * picture URL. Ethnicity, sex, birthday, address, the issuing authority and validity, and the
     * phone details are left out. The text values are URL-encoded through StringUtil, but the
     * picture URL is not. Returns null if a put throws JSONException.
     */
    public String toJsonContent() {
        try {
            JSONObject jsObject = new JSONObject();

            jsObject
                    .put("name", StringUtil.urlEncode(name))
                    .put("id_number", StringUtil.urlEncode(idNumber))
                    .put("phone_number", StringUtil.urlEncode(phoneNumber))
                    .put("billing_address", StringUtil.urlEncode(billingAddress))
                    .put("legal_representative", checkedLegalRepresentative ? "1" : "0")
                    .put("person_in_charge_of_finance", checkedChargeOfFinance ? "1" : "0")
                    .put("tax_clerk", checkedTaxClerk ? "1" : "0")
                    .put("invoice_clerk", checkedInvoiceClerk ? "1" : "0")
                    .put("main_business_responsible", checkedBusinessResponsible ? "1" : "0")
                    .put("picture", pictureUrl);

            return jsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
