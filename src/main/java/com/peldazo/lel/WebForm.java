/*
 * Collects Android input views into named fields, tracks their validity as the user edits, and
 * posts their values as a URL-encoded body. Each FormField adds itself to the parent's ordered
 * list when built, and require installs listeners whose setValid call re-checks the whole form and
 * enables or disables the registered submit view. Radio choices are resolved through two maps
 * filled by registerChoice: checked button to displayed label, then label to integer value. submit
 * reads every field by its view class, joins name=value pairs with &, sends them through APIHelper
 * and keeps the JSON reply as a string for getAnswer.
 */
package com.peldazo.lel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 
 * This class transforms an Android Form into a web form.
 *
 */
public class WebForm {
    
    /**
     * Represents a field of the web form. The java form's field of corresponding
     * web form's field are linked by this class.
     */
    public class FormField {
        private String name;        // Name of the field on the server (web form side)
        private View view;          // View corresponding to the field (java side)
        private InputType type;     // Field's data type (email, string etc.)
        private Class<?> cl;        // Same thing but in class notation (EditText, RadioGroup etc...)
        private String value;       // Field's value in case the field contains a static value
        private boolean required;   // True if the field can't be skipped
        private boolean valid;      // True if a required field was filled correctly
        private WebForm parent;     // Parent WebForm instance
        private String match_against; // Required field that must match this field's value
        private ImageView tick;     // ImageView used to denote when the field is valid/invalid
        
        /**
         * Binds a view-backed field; cl decides both how require validates it and how submit reads
         * it, and the order in which fields are built is the order of pairs in the POST body.
         */
        public FormField(WebForm f, String name, View v, Class<?> c) {
            this.value = "";
            this.required = false;
            this.valid = false;
            this.match_against = "";
            this.tick = null;
            this.name = name; this.view = v; this.cl = c;
            f.registerField(this);
            this.parent = f;
        }
        
        /**
         * A fixed-value field: cl is String.class, so submit URL-encodes value and never reads a
         * view.
         */
        public FormField(WebForm f, String name, String v) {
            this.required = false; this.valid = false;
            this.match_against = ""; this.tick = null;
            this.name = name; this.value = v; this.cl = String.class;
            f.registerField(this);
            this.parent = f;
        }
        
        /**
         * Defaults the check to TEXT, where any non-empty text counts as valid.
         */
        public void require() {
            require(InputType.TEXT);
        }
        
        public void registerTick(ImageView v) {
            tick = v;
        }
        
        /**
         * Marks the field required and picks its validity source by view class: EditText and
         * CheckBox get listeners and stay invalid until the user acts, while any other class is
         * made valid at once.
         */
        public void require(InputType type) {
            this.type = type;
            this.required = true; // Enable form validation
            if(cl == EditText.class) {
                final FormField field = this; // cf TextWatcher doc why it has to be final
                ((EditText)view).addTextChangedListener(new TextWatcher() {

                    @Override
                    @SuppressLint("DefaultLocale")
                    public void afterTextChanged(Editable editable) {
                        // Valid if the string is not empty, well formed and matches the field it has to match against
                        if(editable.toString().length() > 0) {
                            if(field.getType() == InputType.TEXT) {
                                field.setValid(true);
                            } else if(field.getType() == InputType.EMAIL) {
                                // Use a simple regexp
                                Pattern p = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$");
                                // The text is uppercased because the pattern lists only capital
                                // letters; the part after the last dot must be two to four
                                // letters.
                                Matcher m = p.matcher(editable.toString().toUpperCase(Locale.US));
                                field.setValid(m.matches());
                            } else
                                field.setValid(true);
                            
                            if(field.match_against.length() > 0) {
                                // The named field must be registered and backed by an EditText,
                                // since getField returns null for an unknown name and the result
                                // is cast. Only edits to this field re-run the comparison, so
                                // changing the target later leaves this flag as it was.
                                FormField oth = field.parent.getField(field.match_against);
                                EditText oth_view = (EditText)oth.view;
                                field.setValid((editable.toString().equals(oth_view.getText().toString())));
                            }
                        } else
                            field.setValid(false);
                        return;
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {}
    
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {}
                });
                ((EditText)view).setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Feedback appears only when focus leaves a required field that has a tick
                        // image, and shows the flag left by the last text change.
                        if(!hasFocus && field.required && tick != null) {
                            if(field.isValid())
                                tick.setImageResource(R.drawable.greentick);
                            else
                                tick.setImageResource(R.drawable.redcross);
                            tick.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else if(cl == CheckBox.class) {
                final FormField field = this;
                ((CheckBox)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Valid exactly while checked, so unchecking a required box disables
                        // submission again.
                        if(isChecked) // A required CheckBox must be checked to be valid
                            field.setValid(true);
                        else
                            field.setValid(false);
                    }
                });
            } else 
                setValid(true);
        }
        
        /**
         * Has no effect unless require was called first, because only required fields keep a match
         * target.
         */
        public void matchAgainst(String name) {
            if(this.required)
                this.match_against = name;
        }
        
        public String getName() {
            return this.name;
        }
        
        public void setType(InputType t) {
            this.type = t;
        }
        
        public InputType getType() {
            return this.type;
        }
        
        public View getView() {
            return this.view;
        }
        
        public String getValue() {
            return this.value;
        }
        
        public Class<?> getCl() {
            return this.cl;
        }
        
        /**
         * Each change re-checks every field of the parent, so the submit view is enabled only
         * while the whole form is valid; before registerSubmit the submitter is null and nothing
         * is toggled.
         */
        public void setValid(boolean v) {
            this.valid = v;
            
            // Enable form submission if needed
            if(parent.submitter != null && parent.isValid())
                parent.submitter.setEnabled(true);
            else if(parent.submitter != null)
                parent.submitter.setEnabled(false);
        }
        
        /**
         * Fields never passed to require always count as valid, whatever they contain.
         */
        public boolean isValid() {
            if(this.required)
                return this.valid;
            else
                return true;
        }
    }
    
    // Type of choice field
    public enum ChoiceType {
        /**
         * Chooses which view map registerChoice fills; submit resolves labels only for RadioGroup
         * fields.
         */
        RADIO, SELECT
    }
    
    // Type of input field
    public enum InputType {
        /**
         * TEXT and EMAIL get their own checks in the text watcher, other types pass when
         * non-empty, and submit strips INTEGER and FLOAT text down to digits and a dot.
         */
        TEXT, PASSWORD, EMAIL, PHONE, INTEGER, BOOLEAN, FLOAT
    }
    
    // Format of form's output
    public enum FormFormat {
        /**
         * Stored by the constructors and returned by getFormat; submit builds the same URL-encoded
         * body for every format.
         */
        HTML, JSON, PLAINTEXT
    }
    
    // HTTP Form method
    public enum FormMethod {
        /**
         * Only POST makes submit send a request.
         */
        POST, GET, PUT, DELETE
    }
    
    private String url;
    private Activity activity;
    private FormMethod method;
    private FormFormat format;
    private ArrayList<FormField> fields;
    /**
     * Maps a RadioButton view to its displayed label; radios_values then maps that label to the
     * integer submit sends. Labels are shared keys for RADIO and SELECT, so a repeated label keeps
     * the last value registered.
     */
    private Map<View, String> radios;
    private Map<String, Integer> radios_values;
    private Map<View, String> selects;
    private String answer;
    /**
     * View whose enabled state follows form validity; null until registerSubmit.
     */
    private View submitter;
    
    // ---------------------------------------------------------------------------------------------
    
    public WebForm(String u, Activity activity) {
        // Defaults to POST and JSON when neither is given.
        this.fields = new ArrayList<FormField>();
        this.radios = new HashMap<View, String>();
        this.radios_values = new HashMap<String, Integer>();
        this.selects = new HashMap<View, String>();
        this.answer = "";
        this.submitter = null;
        this.url = u;
        this.activity = activity;
        this.method = FormMethod.POST;
        this.format = FormFormat.JSON;
    }
    
    public WebForm(String u, Activity activity, FormFormat f) {
        this.fields = new ArrayList<FormField>();
        this.radios = new HashMap<View, String>();
        this.radios_values = new HashMap<String, Integer>();
        this.selects = new HashMap<View, String>();
        this.answer = "";
        this.submitter = null;
        this.url = u;
        this.activity = activity;
        this.method = FormMethod.POST;
        this.format = f;
    }
    
    public WebForm(String u, Activity activity, FormMethod m) {
        this.fields = new ArrayList<FormField>();
        this.radios = new HashMap<View, String>();
        this.radios_values = new HashMap<String, Integer>();
        this.selects = new HashMap<View, String>();
        this.answer = "";
        this.submitter = null;
        this.url = u;
        this.activity = activity;
        this.method = m;
        this.format = FormFormat.JSON;
    }
    
    public WebForm(String u, Activity activity, FormMethod m, FormFormat f) {
        this.fields = new ArrayList<FormField>();
        this.radios = new HashMap<View, String>();
        this.radios_values = new HashMap<String, Integer>();
        this.selects = new HashMap<View, String>();
        this.answer = "";
        this.submitter = null;
        this.url = u;
        this.activity = activity;
        this.method = m;
        this.format = f;
    }
    
    // ---------------------------------------------------------------------------------------------
    
    public void registerField(FormField f) {
        this.fields.add(f);
    }
    
    /**
     * Only disables: if the form is already valid the view keeps its current state, and later
     * setValid calls keep it in step.
     */
    public void registerSubmit(View v) {
        this.submitter = v;
        if(!isValid())
            v.setEnabled(false); // Disable submitter by default
    }
    
    public void registerChoice(ChoiceType t, View v, String displayed, int value) {
        switch(t) {
        case RADIO:
            radios.put(v, displayed);
            radios_values.put(displayed, value);
            break;
        case SELECT:
            selects.put(v, displayed);
            radios_values.put(displayed, value);
            break;
        default:
            break;
        }
    }
    
    /**
     * Linear search returning the first field with that name, or null; TextUtils.equals also lets
     * a null name match a null argument.
     */
    public FormField getField(String name) {
        FormField field;
        ListIterator<FormField> litr = fields.listIterator();
        while(litr.hasNext()) {
            field = litr.next();
            if(TextUtils.equals(field.getName(), name))
                return field;
        }
        return null;
    }
    
    /**
     * Removes only the first field with that name; the submit view's state is not recomputed until
     * the next setValid call.
     */
    public void deleteField(String name) {
        FormField element;
        ListIterator<FormField> itr = fields.listIterator();
        while(itr.hasNext()) {
            element = itr.next();
            if(TextUtils.equals(element.getName(), name)) {
                itr.remove();
                break;
            }
        }
    }
    
    /**
     * True for a form with no fields; the loop stops at the first field that fails.
     */
    public boolean isValid() {
        FormField field;
        ListIterator<FormField> litr = fields.listIterator();
        while(litr.hasNext()) {
            field = litr.next();
            if(!field.isValid())
                return false;
        }
        return true;
    }
    
    /**
     * Shows a red cross on each failing field that has a tick; ticks of valid fields are left as
     * they are.
     */
    public void buzzBadFields() {
        FormField field;
        ListIterator<FormField> litr = fields.listIterator();
        while(litr.hasNext()) {
            field = litr.next();
            if(!field.isValid() && field.tick != null) {
                field.tick.setImageResource(R.drawable.redcross);
                field.tick.setVisibility(View.VISIBLE);
            }
        }
    }
    
    // ---------------------------------------------------------------------------------------------
    
    public boolean submit() {
        // Nothing is sent and answer stays unchanged when any required field is invalid.
        if(!isValid()) return false;    // We should ask programmers to check it by themselves...
            
        if(this.method == FormMethod.POST) {
            String params = "";
            for(FormField f : fields) {
                String tmp = "";
                // The separator depends on whether anything has been appended yet, so a skipped
                // field leaves no stray &: fields a=x, an unchecked box b and c=y give a=x&c=y.
                if(params.length() > 0)
                    tmp += "&";
                boolean invalidate = false;
                tmp += f.name + "=";
                if(f.cl == String.class) {
                    try {
                        tmp += URLEncoder.encode(f.value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        tmp += f.value;
                    }
                } else if(f.cl == EditText.class) {
                    // Digits, dots and commas are kept and commas become dots, so an INTEGER or
                    // FLOAT entry of "1 2,5 kg" is sent as 12.5.
                    String val = ((EditText)f.view).getText().toString();
                    if(f.getType() == InputType.INTEGER || f.getType() == WebForm.InputType.FLOAT) {
                        val = val.replaceAll("[^0-9.,]", "");
                        val = val.replace(",", ".");
                    }
                    try {
                        tmp += URLEncoder.encode(val, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        tmp += val;
                    }
                } else if(f.cl == TextView.class) {
                    // Same extraction and number cleanup as EditText, for plain text views.
                    String val = ((TextView)f.view).getText().toString();
                    if(f.getType() == InputType.INTEGER || f.getType() == WebForm.InputType.FLOAT) {
                        val = val.replaceAll("[^0-9.,]", "");
                        val = val.replace(",", ".");
                    }
                    try {
                        tmp += URLEncoder.encode(val, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        tmp += val;
                    }
                } else if(f.cl == NumberPickerView.class) {
                    // Appended exactly as stringify returns it; no URL-encoding is applied here.
                    tmp += ((NumberPickerView)f.view).stringify(true);
                } else if(f.cl == DatePicker.class) {
                    DatePicker d = (DatePicker) f.view;
                    // getMonth is zero-based, hence the +1; month and day are padded to two
                    // digits, so month index 8 and day 5 give year-09-05.
                    String month = d.getMonth()+1 + "";
                    if(d.getMonth()+1 < 10)
                        month = "0" + (d.getMonth()+1);
                    String day = d.getDayOfMonth() + "";
                    if(d.getDayOfMonth() < 10)
                        day = "0" + d.getDayOfMonth();
                    tmp += d.getYear() + "-" + month + "-" + day;
                } else if(f.cl == RadioGroup.class) {
                    // Sends the literal null when no button is checked; otherwise the checked
                    // button is looked up from the root view and must have been registered with
                    // registerChoice so that both maps hold an entry for it.
                    String p = "null";
                    RadioGroup g = (RadioGroup)f.view;
                    if(g.getCheckedRadioButtonId() != -1) {
                        String displayed = radios.get(f.view.getRootView().findViewById(g.getCheckedRadioButtonId()));
                        p = radios_values.get(displayed).toString();
                    }
                    tmp += p;
                } else if(f.cl == CheckBox.class) {
                    // Checked boxes send true; unchecked ones are left out of the body entirely.
                    if(((CheckBox)f.view).isChecked())
                        tmp += "true";
                    else
                        invalidate = true;      // Some post-requests may not like to be filled of false/off fields
                } else if(f.cl == SeekBar.class) {
                    // Sent as the bar's raw integer progress.
                    tmp += ((SeekBar)f.view).getProgress();
                }
                
                // A view class not handled above still contributes name= with an empty value.
                if(!invalidate)
                    params += tmp;
            }
            
            // The JSON reply kept here is what SubscribeTask later parses from getAnswer.
            JSONObject res = APIHelper.sendToWebService(activity, url, params);
            // A null result (no JSON object came back) empties answer, and submit returns false.
            answer = res != null ? res.toString() : "";
            return res != null;
        }
        
        return false; // For any method but POST
    }
    
    public FormFormat getFormat() {
        return format;
    }
    
    public String getAnswer() {
        return this.answer;
    }
    
    public String getUrl() {
        return this.url;
    }
}
