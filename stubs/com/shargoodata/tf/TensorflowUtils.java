// Stands in for the maker's native TensorFlow model wrapper (com.shargoodata.tf.TensorflowUtils), whose natives and
// model weights cannot be had. The scene carries the answer the real model would give: the image shows a QR code
// whose text is JSON, and runSession returns its "tf" entry for the mode, verbatim:
//
//   {"tf": {"<mode>": "<comma-separated values>", ...}, ...other scene keys (see StandInServer)...}
//
// e.g. {"tf":{"8":"0.99,0.1,0.1,0.9,0.1,0.9,0.9,0.1,0.9"}}. Values are separated by "," alone and read with toFloat().
// When several QR codes are in the image, the first one that has an entry for the mode answers; no entry gives "".
// What the callers read, per mode (image they pass; coordinates are fractions of that image):
//   0 ID card (crop scaled to 400x240), 13 values: 5 class scores (index 3 = portrait side, 4 = emblem side; the
//     highest wins), then 8 border values (index 5..12) that must satisfy IdCardActivity.checkBorder, e.g.
//     "0.01,0.01,0.01,0.96,0.01,0.5,0.5,0.85,0.5,0.5,0.85,0.85,0.85".
//   1 registration-certificate corner (CarIdScanActivity: each of the four 60dp corner squares of the preview rect,
//     scaled to 100x100), 2 values: not-corner score, corner score (a corner when the second is larger). A corner
//     crop only reads a QR code that lies inside that corner square, so such a scene has four small QR codes,
//     one in each corner square, each with its own {"tf":{"1":"0.1,0.9"}}.
//   2 plate (crop scaled to 192x64), 9 values: x1,y1,x2,y2,x3,y3,x4,y4, then the plate score (>= 0.95).
//   4 driving-licence detection (crop scaled to 400x280), 9 values: score (>= 0.99), then x1,y1,x2,y2,x3,y3,x4,y4.
//   5 face (crop scaled to 256x256), 5 values: score (>= 0.95), box x, y, w, h; mode 6 then runs on the crop of that
//     box, so the box must enclose the QR code that holds the mode 6 answer.
//   6 mouth key points (face box crop scaled to 128x128), 24 values; the mouth counts as open when
//     (v19 - v23) / (v20 - v16) > 0.52.
//   7 driving-licence side (same image as 4), 4 scores: face, back, car, blank (one above 0.999 picks it).
//   8 invoice (crop scaled to 300x390), 9 values: score (>= 0.95), then x1,y1,x2,y2,x3,y3,x4,y4.
package com.shargoodata.tf;

import com.garvorix.standin.QrScene;
import com.google.gson.JsonObject;
import java.io.File;

public class TensorflowUtils {
    private volatile String modelPath;

    /** Opens a session on the model file: 0 when it exists, -1 otherwise. */
    public int openSession(String path) {
        boolean exists = path != null && new File(path).isFile();
        modelPath = exists ? path : null;
        return exists ? 0 : -1;
    }

    /** The scene's answer for the mode (see the top of this file), or "" when no session is open or there is none. */
    public String runSession(String base64Image, int mode) {
        if (modelPath == null || base64Image == null || base64Image.isEmpty()) {
            return "";
        }
        for (JsonObject o : QrScene.read(QrScene.base64(base64Image))) {
            if (o.has("tf") && o.get("tf").isJsonObject() && o.getAsJsonObject("tf").has(String.valueOf(mode))) {
                return o.getAsJsonObject("tf").get(String.valueOf(mode)).getAsString();
            }
        }
        return "";
    }

    /** Closes the session: 0 when one was open, -1 otherwise. */
    public int closeSession() {
        int result = modelPath != null ? 0 : -1;
        modelPath = null;
        return result;
    }
}
