package com.dorrobex.baiduocrrecognizer;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Turns a widget: path into a file that the OCR can read. A widget shipped inside the app package
 * is an asset, which is copied into the app's own storage first.
 */
public class MouleUtil {
    private static final String ASSET = "file:///android_asset/";

    public static String getReadPath(UZModule module, String path) {
        String realPath = module.makeRealPath(path);
        if (!realPath.startsWith(ASSET)) {
            return realPath.startsWith("file://") ? realPath.substring(7) : realPath;
        }
        String assetPath = realPath.substring(ASSET.length());
        // The asset's relative path is kept below the files directory, so
        // ".../android_asset/widget/ocr.png" becomes filesDir/widget/ocr.png.
        File file = new File(module.context().getFilesDir(), assetPath);
        file.getParentFile().mkdirs();
        try (InputStream in = UZUtility.guessInputStream(realPath)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // On a failed copy the path is still returned, and the file there may be absent or
            // partial.
            e.printStackTrace();
        }
        return file.getPath();
    }
}
