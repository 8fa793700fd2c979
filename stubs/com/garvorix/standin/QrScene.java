// Stand-in helper (no outside counterpart): reads the scene a test builds for the stand-ins of the model engine
// (com.shargoodata.tf.TensorflowUtils) and of the cloud services (StandInServer). A scene is an image showing one or
// more QR codes whose text is a JSON object; the formats are written at the top of TensorflowUtils and StandInServer.
package com.garvorix.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class QrScene {
    private QrScene() {
    }

    /** Decodes base64 as the app sends it (line breaks allowed; a '+' that form decoding turned into ' ' is restored). */
    public static byte[] base64(String text) {
        return Base64.getMimeDecoder().decode(text.replace(' ', '+'));
    }

    /** The JSON objects held by the QR codes of an encoded image (JPEG, PNG, ...); empty when none can be read. */
    public static List<JsonObject> read(byte[] image) {
        List<JsonObject> scene = new ArrayList<>();
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            return scene;
        }
        if (img == null) {
            return scene;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w))));
        Map<DecodeHintType, Object> hints = Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Result> results = new ArrayList<>();
        try {
            results.addAll(List.of(new QRCodeMultiReader().decodeMultiple(bitmap, hints)));
        } catch (ReaderException | RuntimeException e) {
            try {
                results.add(new QRCodeReader().decode(bitmap, hints));
            } catch (ReaderException e2) {
                return scene;
            }
        }
        for (Result r : results) {
            try {
                JsonElement e = JsonParser.parseString(r.getText());
                if (e.isJsonObject()) {
                    scene.add(e.getAsJsonObject());
                }
            } catch (RuntimeException notJson) {
                // a QR code that is not part of the scene
            }
        }
        return scene;
    }

    /** The value under key in the first QR code of the scene that has it, or null. */
    public static JsonElement find(List<JsonObject> scene, String key) {
        for (JsonObject o : scene) {
            if (o.has(key)) {
                return o.get(key);
            }
        }
        return null;
    }
}
