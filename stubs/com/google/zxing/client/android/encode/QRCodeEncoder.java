// Stand-in for the zxing Android app's com.google.zxing.client.android.encode.QRCodeEncoder (only
// zxing core is served, and it has no encoder for intents): turns the contents of an ENCODE intent
// into QR code text and draws it with core's QRCodeWriter. Contacts (ENCODE_TYPE "CONTACT_TYPE",
// fields in the ENCODE_DATA bundle) become a vCard; other types encode their ENCODE_DATA text.
package com.google.zxing.client.android.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public final class QRCodeEncoder {
    private final int dimension;
    private final String contents;

    public QRCodeEncoder(Context activity, Intent intent, int dimension, boolean useVCard) throws WriterException {
        this.dimension = dimension;
        // Only the contact type is handled apart here. zxing's app also puts mailto:, tel: or sms:
        // before email, phone and SMS data, but this stub encodes that data as plain text.
        if ("CONTACT_TYPE".equals(intent.getStringExtra("ENCODE_TYPE"))) {
            contents = contactContents(intent.getBundleExtra("ENCODE_DATA"), useVCard);
        } else {
            contents = intent.getStringExtra("ENCODE_DATA");
        }
        if (contents == null || contents.length() == 0) {
            throw new WriterException("No contents to encode");
        }
    }

    public String getContents() {
        return contents;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // This stub always sends the UTF-8 hint. zxing's app sets a character set only when the
        // contents hold characters outside ISO-8859-1.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The format here is always QR code, while zxing's app reads it from the intent's
        // ENCODE_FORMAT extra.
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** A vCard 3.0, or a MECARD when useVCard is false, of the fields present in data. */
    private static String contactContents(Bundle data, boolean useVCard) {
        if (data == null) {
            return null;
        }
        String first = value(data, "FIRST_NAME_KEY", useVCard);
        String last = value(data, "LAST_NAME_KEY", useVCard);
        StringBuilder card = new StringBuilder(useVCard ? "BEGIN:VCARD\nVERSION:3.0\n" : "MECARD:");
        field(card, useVCard, "N", last + (useVCard ? ";" : ",") + first);
        if (useVCard) {
            field(card, true, "FN", (first + " " + last).trim());
        }
        field(card, useVCard, "ORG", value(data, "company", useVCard));
        field(card, useVCard, "TITLE", value(data, "job_title", useVCard));
        field(card, useVCard, "TEL", value(data, "phone", useVCard));
        field(card, useVCard, "EMAIL", value(data, "email", useVCard));
        field(card, useVCard, "URL", value(data, "URL_KEY", useVCard));
        return card.append(useVCard ? "END:VCARD\n" : ";").toString();
    }

    private static void field(StringBuilder card, boolean useVCard, String name, String value) {
        if (value.length() > 0 && !value.equals(useVCard ? ";" : ",")) {
            card.append(name).append(':').append(value).append(useVCard ? "\n" : ";");
        }
    }

    /** The field's text, escaped for the card format; "" when absent. */
    private static String value(Bundle data, String key, boolean useVCard) {
        String value = data.getString(key);
        if (value == null) {
            return "";
        }
        String special = useVCard ? "\\,;" : "\\,;:\"";
        StringBuilder escaped = new StringBuilder();
        for (char c : value.trim().toCharArray()) {
            if (c == '\n' || c == '\r') {
                escaped.append(useVCard ? "\\n" : " ");
            } else {
                escaped.append(special.indexOf(c) >= 0 ? "\\" : "").append(c);
            }
        }
        return escaped.toString();
    }
}
