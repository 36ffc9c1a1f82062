/*
 * Keeps a device identifier in a hidden file in the app's external files directory, or in internal
 * storage when external storage is unavailable. Every public method resolves the path through
 * getUuidFile, so reads, writes, deletes and existence checks all work on the same location.
 * getOrCreateUuid reads first and writes a new random UUID when no usable value is found. If that
 * write fails, it returns an unsaved random value, so its result is not null.
 */
package io.dcloud.uniplugin.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * UUID 文件管理工具类
 * 创建和管理存储在设备上的 UUID 文件
 */
public class UuidFileUtils {

    private static final String TAG = "UuidFileUtils";
    private static final String HIDDEN_FILE_NAME = ".uuid";

    /**
     * 获取 UUID 文件对象
     * @param context Android 上下文
     * @return UUID 文件对象
     */
    private static File getUuidFile(Context context) {
        // 优先使用外部存储目录
        File externalDir = context.getExternalFilesDir(null);
        // The directory is chosen again on each call, so a value written while external storage
        // was missing is not found by a later read that resolves the external location.
        if (externalDir == null) {
            // 外部存储不可用，使用内部存储
            Log.w(TAG, "外部存储不可用，使用内部存储");
            externalDir = context.getFilesDir();
        }

        return new File(externalDir, HIDDEN_FILE_NAME);
    }

    /**
     * 写入 UUID 到文件
     * @param context Android 上下文
     * @param uuid 要写入的 UUID 字符串
     * @return 写入是否成功
     */
    public static boolean writeUuid(Context context, String uuid) {
        // A null or empty argument is replaced, so an empty file is never written; the generated
        // value is only logged, so callers that need it should use the one-argument overload.
        if (uuid == null || uuid.isEmpty()) {
            // 如果没有提供 UUID，自动生成一个
            uuid = UUID.randomUUID().toString();
            Log.d(TAG, "生成新的 UUID: " + uuid);
        }

        File uuidFile = getUuidFile(context);
        FileOutputStream outputStream = null;

        try {
            // 确保父目录存在
            File parentDir = uuidFile.getParentFile();
            // The result of mkdirs is ignored; if the directory still does not exist, opening the
            // stream throws an IOException and the method returns false.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 覆盖写入（不是追加）
            outputStream = new FileOutputStream(uuidFile, false);
            outputStream.write(uuid.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();

            Log.d(TAG, "UUID 写入成功: " + uuid + ", 文件路径: " + uuidFile.getAbsolutePath());
            return true;

        } catch (IOException e) {
            Log.e(TAG, "写入 UUID 失败: " + e.getMessage(), e);
            return false;
        } finally {
            // Closing in finally releases the descriptor on both paths; a close failure is only
            // logged and does not change the return value already chosen.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭文件流失败: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 生成随机 UUID 并写入文件
     * @param context Android 上下文
     * @return 生成的 UUID 字符串，失败返回 null
     */
    public static String writeUuid(Context context) {
        // The value is generated here so the returned string is exactly what was stored; null
        // means the write failed.
        String uuid = UUID.randomUUID().toString();
        if (writeUuid(context, uuid)) {
            return uuid;
        }
        return null;
    }

    /**
     * 从文件读取 UUID
     * @param context Android 上下文
     * @return 读取到的 UUID，不存在或失败返回 null
     */
    public static String readUuid(Context context) {
        File uuidFile = getUuidFile(context);

        // A missing file gives null here; files are created only by the write methods.
        if (!uuidFile.exists()) {
            Log.d(TAG, "UUID 文件不存在: " + uuidFile.getAbsolutePath());
            return null;
        }

        FileInputStream inputStream = null;
        BufferedReader reader = null;

        try {
            inputStream = new FileInputStream(uuidFile);
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            StringBuilder builder = new StringBuilder();
            String line;
            // readLine strips line endings and the lines are joined, so a file holding "abc\ndef"
            // reads as "abcdef".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            String uuid = builder.toString().trim();

            // A file holding only whitespace trims to empty and is reported as absent, so
            // getOrCreateUuid overwrites it.
            if (uuid.isEmpty()) {
                Log.w(TAG, "UUID 文件为空");
                return null;
            }

            Log.d(TAG, "UUID 读取成功: " + uuid);
            return uuid;

        } catch (IOException e) {
            Log.e(TAG, "读取 UUID 失败: " + e.getMessage(), e);
            return null;
        } finally {
            try {
                // Closing the reader also closes the wrapped stream; the second close then has no
                // effect.
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "关闭文件流失败: " + e.getMessage(), e);
            }
        }
    }

    /**
     * 获取或创建 UUID
     * 如果文件存在，读取现有 UUID；如果不存在，创建并写入新的 UUID
     * @param context Android 上下文
     * @return UUID 字符串
     */
    public static String getOrCreateUuid(Context context) {
        // 首先尝试读取现有 UUID
        String existingUuid = readUuid(context);

        if (existingUuid != null && !existingUuid.isEmpty()) {
            return existingUuid;
        }

         existingUuid = writeUuid(context);

        if (existingUuid != null && !existingUuid.isEmpty()) {
            return existingUuid;
        }

        // 降级方案：返回临时 UUID
        String tempUuid = UUID.randomUUID().toString();
        Log.w(TAG, "UUID 文件写入失败，使用临时 UUID: " + tempUuid);
        return tempUuid;
    }

    /**
     * 删除 UUID 文件
     * @param context Android 上下文
     * @return 删除是否成功
     */
    public static boolean deleteUuidFile(Context context) {
        File uuidFile = getUuidFile(context);

        // A file that is already absent counts as success, so true means no file remains.
        if (uuidFile.exists()) {
            boolean deleted = uuidFile.delete();
            Log.d(TAG, "删除 UUID 文件: " + (deleted ? "成功" : "失败"));
            return deleted;
        } else {
            Log.d(TAG, "UUID 文件不存在，无需删除");
            return true;
        }
    }

    /**
     * 检查 UUID 文件是否存在
     * @param context Android 上下文
     * @return UUID 文件是否存在
     */
    public static boolean uuidFileExists(Context context) {
        File uuidFile = getUuidFile(context);
        // Only checks existence: an empty file gives true here, while readUuid returns null for
        // it.
        return uuidFile.exists();
    }
}
