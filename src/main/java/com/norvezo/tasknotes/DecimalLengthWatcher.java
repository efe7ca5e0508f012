/*
 * Caps the digits typed after a decimal point in one EditText at two by replacing its input
 * filters. A counter starts when the text ends in '.', and once two digits follow, the maximum
 * length is frozen at the current length. A key listener, installed again on each text change,
 * raises the cap to 100 and lowers the counter by one for each delete key event.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

// Limits the input to two digits after a decimal point
public class DecimalLengthWatcher implements TextWatcher
{
    public DecimalLengthWatcher(EditText editText,Context context)
    {
        this.editText=editText;
        this.context=context;
    }
    /**
     * Stays -1 until the text ends in '.', so no counting happens before a decimal point is typed.
     */
    int decimalDigitCount=-1;
    EditText editText;
    Context context;

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            String text=editText.getText().toString();

            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_DEL){
                        decimalDigitCount--;
                        InputFilter[] filterArray=new InputFilter[1];
                        filterArray[0]=new InputFilter.LengthFilter(100);
                        editText.setFilters(filterArray);
                    }

                    return false;
                }
            });
            if (text.charAt(s.length()-1)=='.'){
decimalDigitCount=0;
            }

           if (decimalDigitCount >= 0) { // counting digits after the decimal point
               // For "3.57": the '.' sets the count to 0 and the same pass raises it to 1, '5'
               // raises it to 2, and '7' finds 2, so the length is capped at 4.
               if (decimalDigitCount == 2) {

                   InputFilter[] fArray = new InputFilter[1];
                   fArray[0] = new InputFilter.LengthFilter(s.length());
                   editText.setFilters(fArray);
               }
                decimalDigitCount++;
            }
        }
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
