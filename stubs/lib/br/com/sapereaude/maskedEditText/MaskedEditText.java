// Stand-in for masked-edittext's br.com.sapereaude.maskedEditText.MaskedEditText (not served): an EditText that
// lays its input into the pattern of its "mask" attribute ('#' is a digit slot, every other character is shown as
// it is) and answers getRawText() with the typed digits only. Java, as the app reads rawText both as a property
// and through getRawText().
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {
    /**
     * The slot character is fixed at '#' in this stub and only the "mask" attribute is read; the
     * library reads the slot character from its char_representation attribute, with '#' as the
     * default.
     */
    private static final char SLOT = '#';
    private String mask;
    private String raw = "";
    private boolean formatting;

    public MaskedEditText(Context context) {
        super(context);
        init(null);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Context context = getContext();
        int maskAttr = context.getResources().getIdentifier("mask", "attr", context.getPackageName());
        if (attrs != null && maskAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{maskAttr});
            mask = a.getString(0);
            a.recycle();
        }
        if (mask == null || mask.indexOf(SLOT) < 0) return;
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) return;
                raw = unmask(s.toString());
                String shown = format(raw);
                if (!shown.contentEquals(s)) {
                    formatting = true;
                    // the mask's own characters are not typed input: the field's filters (e.g. digits only) skip them
                    InputFilter[] filters = s.getFilters();
                    s.setFilters(new InputFilter[0]);
                    s.replace(0, s.length(), shown);
                    s.setFilters(filters);
                    formatting = false;
                }
                setSelection(s.length());
            }
        });
        if (getText().length() > 0) setText(getText());
    }

    /** The typed digits, without the mask's characters ("" when nothing is typed). */
    public String getRawText() {
        return mask != null && mask.indexOf(SLOT) >= 0 ? raw : getText().toString();
    }

    /** Walks the text along the mask: characters equal to the mask's literal there are skipped, digits fill slots. */
    private String unmask(String text) {
        StringBuilder digits = new StringBuilder();
        int j = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (j < mask.length() && mask.charAt(j) != SLOT && c == mask.charAt(j)) {
                j++;
                continue;
            }
            // Only digits fill slots in this stub, so any other character is dropped; in the
            // library a slot takes any character unless its allowed_chars or denied_chars
            // attributes restrict it.
            if (!Character.isDigit(c)) continue;
            while (j < mask.length() && mask.charAt(j) != SLOT) j++;
            if (j >= mask.length()) break;
            digits.append(c);
            j++;
        }
        return digits.toString();
    }

    /** The mask filled with the digits, up to the last filled slot ("" for no digits). */
    private String format(String digits) {
        if (digits.isEmpty()) return "";
        StringBuilder shown = new StringBuilder();
        int k = 0;
        for (int j = 0; j < mask.length() && k < digits.length(); j++)
            shown.append(mask.charAt(j) == SLOT ? digits.charAt(k++) : mask.charAt(j));
        return shown.toString();
    }
}
