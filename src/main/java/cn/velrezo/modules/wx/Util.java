/*
 * Compresses a Bitmap to JPEG, lowering the quality until the output fits a size limit in KB, then
 * writes the bytes to a timestamped .jpg in the external storage root and returns that file.
 */
package cn.velrezo.modules.wx;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

    /**
     * 把图片存成企业微信可读的 JPEG 文件（外部存储），文件大于 size KB 时逐步降低质量
     */
    public static File Bitmap2File(Bitmap bitmap, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Size is compared in whole KB, so with size 200 an output of 200.9 KB already passes.
        // Quality steps 100, 90 and so on down to 10, and the loop stops at 10 even if the output
        // is still too large.
        while (out.size() / 1024 > size && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File file = new File(Environment.getExternalStorageDirectory(), "workwx_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
