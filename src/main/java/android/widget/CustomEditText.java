/*
 * An EditText that reports focus, touch-down and editor commits to an optional Handler, each as a
 * message with one caller-chosen what code. Every constructor calls AttachFocusAlg, which sets a
 * Done action if none is declared and installs the editor-action and focus listeners. With the
 * phone number guard on, a commit is checked with NumberFieldKeyboard and compared with
 * committed_text, so an invalid value is rolled back and a repeated one can be dropped. Touch,
 * back-key, commit and focus-loss handling keep ime_opened_by_touch current for IsImeShown.
 */
package android.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.syvador.velograph_ii.NumberFieldKeyboard;

public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
        AttachFocusAlg(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        AttachFocusAlg(context);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        AttachFocusAlg(context);
    }

    /**
     * No messages are sent until a handler is set. The id becomes the what code of every message
     * from focus, touch and commit.
     */
    public void SetInputHandler(Handler handler, int id) {
        messageType = id;
        inputHandler = handler;
    }

    public void SetPhoneNumberGuard(boolean enabled) {
        phone_number_guard = enabled;
    }

    /**
     * The receiver is stored before the guard is enabled and is later passed to
     * NumberFieldKeyboard.IsCommittableNumber.
     */
    public void SetPhoneNumberGuard(boolean enabled, NumberFieldKeyboard.Receiver receiver) {
        phone_receiver = receiver;
        SetPhoneNumberGuard(enabled);
    }

    public boolean PhoneNumberGuard() {
        return phone_number_guard;
    }

    public void SetPhoneSameTextGuard(boolean enabled) {
        phone_same_text_guard = enabled;
    }

    public boolean PhoneSameTextGuard() {
        return phone_same_text_guard;
    }

    private boolean IsNumberField() {
        // Masking with TYPE_MASK_CLASS ignores variation and flag bits, so a decimal or signed
        // number field still counts as a number field.
        return (getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER;
    }

    private boolean IsDecimalField() {
        return (getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
    }

    public int MessageType() {
        return messageType;
    }

    /**
     * Set on each ACTION_DOWN and true only when the view was not focused before the touch. It is
     * read on ACTION_UP.
     */
    boolean is_first_selected = false;
    private boolean ime_shown_at_down = false;
    /**
     * Set on touch-up of an already focused field. Cleared on commit, focus loss, Back key-up and
     * a first-touch hide.
     */
    private boolean ime_opened_by_touch = false;
    private int messageType = 0;
    private Handler inputHandler = null;
    /**
     * Holds the last text passed to setText(String), or the last text sent to the handler while
     * the guard is on. While null, the rollback and same-text checks never fire.
     */
    private String committed_text = null;
    private boolean phone_number_guard = false;
    private NumberFieldKeyboard.Receiver phone_receiver = null;
    private boolean phone_same_text_guard = false;

    private Context curr_context;

    void AttachFocusAlg(Context context) {
        curr_context = context;

        // Only applied when no action is declared, so an action set in XML, such as Next, is kept.
        if ((getImeOptions() & EditorInfo.IME_MASK_ACTION) == 0) {
            setImeOptions(getImeOptions() | EditorInfo.IME_ACTION_DONE);
        }

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // With the guard on, Enter key-up is consumed and does nothing. Only the key-down
                // or the IME action commits, so one press does not commit twice.
                if (phone_number_guard
                        && event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }

                // Any other action id is still consumed by the final return true, with no message
                // sent.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    InputMethodManager imm = (InputMethodManager) curr_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    ime_opened_by_touch = false;

                    String displayed_text = view.getText().toString();
                    // An uncommittable number falls back to the last committed text
                    if (phone_number_guard && IsNumberField() &&
                            !NumberFieldKeyboard.IsCommittableNumber(displayed_text,
                                    !IsDecimalField(), phone_receiver)) {
                        // For example, if committed_text is "5551234" and the shown text fails the
                        // check, "5551234" is restored. setText also moves the cursor to the end.
                        if (committed_text != null && !committed_text.equals(displayed_text)) {
                            setText(committed_text);
                        }
                        return true;
                    }

                    // Drops a commit whose text equals the last committed one, so the handler gets
                    // no duplicate message.
                    if (phone_number_guard && phone_same_text_guard &&
                            committed_text != null && committed_text.equals(displayed_text)) {
                        return true;
                    }

                    if (phone_number_guard && inputHandler != null) {
                        committed_text = displayed_text;
                    }

                    if (inputHandler != null) {
                        // arg1 3 marks a commit and obj carries the text string. Focus and touch
                        // messages use arg1 0 with a boxed 0 as obj.
                        Message message = inputHandler.obtainMessage(messageType, 3, 0, view.getText().toString());
                        inputHandler.sendMessage(message);
                    }
                }
                return true;
            }
        });

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (inputHandler != null) {
                        Message message = inputHandler.obtainMessage(messageType, 0, 0, 0);
                        inputHandler.sendMessage(message);
                    }
                    // Gaining focus puts the cursor after the last character.
                    setSelection(getText().length());
                } else {
                    ime_opened_by_touch = false;
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int maskedAction = event.getAction();

        if (maskedAction == MotionEvent.ACTION_DOWN) {
            // Captured before super.onTouchEvent, which can give the view focus and would make
            // isFocused true.
            is_first_selected = !isFocused();
            ime_shown_at_down = IsImeShown();
            if (inputHandler != null) {
                Message message = inputHandler.obtainMessage(messageType, 0, 0, 0);
                inputHandler.sendMessage(message);
            }
        }

        boolean ret = super.onTouchEvent(event);

        // The tap that first focuses the field hides the keyboard. A later tap on the focused
        // field may select all text and marks the keyboard as opened by touch.
        if (maskedAction == MotionEvent.ACTION_UP && is_first_selected) {
            InputMethodManager imm = (InputMethodManager) curr_context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            ime_opened_by_touch = false;
        } else if (maskedAction == MotionEvent.ACTION_UP) {
            if (NumberFieldKeyboard.ShouldSelectAllOnTouchUp(!is_first_selected, ime_shown_at_down)) {
                selectAll();
            }
            ime_opened_by_touch = true;
        }

        return ret;
    }

    private boolean IsImeShown() {
        Boolean rootVisibility = null;
        // WindowInsets.Type.ime needs API 30. Below that, or without insets, null goes to ImeShown
        // together with the touch flag.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets rootInsets = getRootWindowInsets();
            if (rootInsets != null) {
                rootVisibility = rootInsets.isVisible(WindowInsets.Type.ime());
            }
        }
        return NumberFieldKeyboard.ImeShown(rootVisibility, ime_opened_by_touch);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back key-up reaches the view before the IME handles it, so the flag is cleared when Back
        // closes the keyboard.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            ime_opened_by_touch = false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * A String argument resolves to this overload, so text set here becomes the committed baseline
     * for later guard checks.
     */
    public void setText(String text) {
        committed_text = text;
        super.setText(text);
        setSelection(getText().length());
    }
}
