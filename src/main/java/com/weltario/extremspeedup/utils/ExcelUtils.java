/*
 * Creates an .xls workbook with a header row, then rewrites it with data rows under that header,
 * using jxl with UTF-8 encoding. initExcel must run first, because writeObjListToExcel opens the
 * existing file and reads sheet 0. Errors in either method are only logged. The writer then
 * reports success or failure to the user in a short toast.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 导出 .xls(jxl)
 */
public class ExcelUtils {

    private static final String UTF8_ENCODING = "UTF-8";

    /**
     * 新建 .xls 文件，第一行写入列名
     */
    public static void initExcel(String filePath, String[] colNames) {
        WritableWorkbook workbook = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // The result of createNewFile is not checked, and the workbook then overwrites the
                // file, so an existing file loses its old contents.
                file.createNewFile();
            }
            workbook = Workbook.createWorkbook(file, settings());
            // The sheet named proxy_log at index 0 is the one the writer later fetches.
            WritableSheet sheet = workbook.createSheet("proxy_log", 0);
            for (int col = 0; col < colNames.length; col++) {
                sheet.addCell(new Label(col, 0, colNames[col]));
            }
            workbook.write();
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        } finally {
            close(workbook);
        }
    }

    /**
     * 将数据逐行追加写入已初始化的 .xls 文件(从第二行开始)，完成后提示结果
     */
    public static void writeObjListToExcel(ArrayList<ArrayList<String>> objList, String filePath, Context context) {
        WritableWorkbook writebook = null;
        Workbook workbook = null;
        boolean success = false;
        try {
            File file = new File(filePath);
            workbook = Workbook.getWorkbook(file, settings());
            // Copying the read workbook into a writable one on the same file lets rows be added
            // under the existing header.
            writebook = Workbook.createWorkbook(file, workbook, settings());
            WritableSheet sheet = writebook.getSheet(0);
            for (int row = 0; row < objList.size(); row++) {
                ArrayList<String> list = objList.get(row);
                for (int col = 0; col < list.size(); col++) {
                    // row + 1 skips the header, so objList entry 0 lands on sheet row 1. Inner
                    // lists of different lengths are written as they are.
                    sheet.addCell(new Label(col, row + 1, list.get(col)));
                }
            }
            writebook.write();
            success = true;
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        } finally {
            close(writebook);
            if (workbook != null) {
                workbook.close();
            }
        }
        // The toast is shown after cleanup; Toast needs a thread with a Looper, usually the main
        // thread.
        Toast.makeText(context, success ? "导出成功：" + filePath : "导出失败", Toast.LENGTH_SHORT).show();
    }

    private static WorkbookSettings settings() {
        WorkbookSettings setEncode = new WorkbookSettings();
        setEncode.setEncoding(UTF8_ENCODING);
        return setEncode;
    }

    private static void close(WritableWorkbook workbook) {
        if (workbook != null) {
            try {
                workbook.close();
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
            }
        }
    }
}
