/*
 * Keeps an EditText's text grouped in blocks of four characters separated by spaces while the user
 * types. The watcher counts the existing spaces before each change and copies the new text during
 * it. Afterwards it strips and reinserts the spaces, writes the text back and restores the cursor.
 */
package com.weldero.msater.utils.net;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入文本框每四位自动增加空格的工具类
 */
public class CardNumberFormatter {


    /**
     * 设置输入框的自动空格
     */
    public static void attach(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            int beforeLength = 0;
            int afterLength = 0;
            boolean flag = false;
            int selectionIndex = 0;
            private StringBuffer buffer = new StringBuffer();
            private char[] tempChar;
            int kongGeNum = 0;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                beforeLength = charSequence.length();
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                kongGeNum = 0;
                for (int i3 = 0; i3 < charSequence.length(); i3++) {
                    if (charSequence.charAt(i3) == ' ') {
                        kongGeNum++;
                    }
                }
            }

            // Reformatting happens only when the length changed and the new text is longer than
            // three characters. The setText call in afterTextChanged re-enters this method while
            // flag is still true, so !flag makes that nested pass a no-op.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                afterLength = charSequence.length();
                buffer.append(charSequence.toString());
                // 正在格式化时（setText 触发的回调）不再重复处理
                flag = (afterLength != beforeLength && afterLength > 3 && !flag);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (flag) {
                    selectionIndex = editText.getSelectionEnd();
                    int index = 0;
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == ' ') { //去除字符串中已存在的空格
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }
                    int kongGeNum0 = 0;
                    for (int i = 0; i < buffer.length(); i++) {
                        // Indexes 4, 9, 14 and 19 are the slots after each block of four once the
                        // earlier inserted spaces are counted. Sixteen digits become "1234 5678
                        // 9012 3456", and at most four spaces are ever inserted.
                        if (i == 4 || i == 9 || i == 14 || i == 19) {
                            buffer.insert(i, ' ');
                            kongGeNum0++;
                        }
                    }
                    // Only a gain in spaces shifts the cursor. Typing the fifth digit after "1234"
                    // moves it from 5 to 6, past the new space.
                    if (kongGeNum0 > kongGeNum) { //判断原始的空格数
                        selectionIndex += (kongGeNum0 - kongGeNum);
                    }
                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    if (selectionIndex > str.length()) {
                        selectionIndex = str.length();
                    } else if (selectionIndex < 0) {
                        selectionIndex = 0;
                    }
                    // setText triggers the watcher again before flag is cleared on the next line.
                    // The cursor index was clamped above, so setSelection stays within the new
                    // text.
                    editText.setText(str);
                    Selection.setSelection(editText.getText(), selectionIndex);
                    flag = false;
                }
            }

        });
    }


}
