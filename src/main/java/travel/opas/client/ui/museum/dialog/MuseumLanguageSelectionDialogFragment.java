/*
 * Shows a dialog that lists language codes. Each code appears as its own name written in that
 * language, and a radio button marks the current choice. getInstance packs the codes and the
 * current choice into arguments, onCreate reads them back, and onCreateDialog wraps a ListView
 * backed by the adapter in an AlertDialog. When a row is tapped, its raw code goes to the parent
 * fragment if that parent implements LanguageSelectionListener, and then the dialog closes; with
 * no such parent, a tap only closes the dialog.
 */
package travel.opas.client.ui.museum.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

import travel.opas.client.R;

public class MuseumLanguageSelectionDialogFragment extends DialogFragment
{

    private String[] mLanguages;
    private String mSelectedLanguage;

    /**
     * The values go into the arguments Bundle rather than fields, so onCreate can read them back
     * from getArguments, including after the system re-creates the fragment.
     */
    public static final MuseumLanguageSelectionDialogFragment getInstance(String[] languages, String selectedLanguage)
    {
        MuseumLanguageSelectionDialogFragment dialogFragment = new MuseumLanguageSelectionDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("languages_extra",languages);
        args.putString("selected_language",selectedLanguage);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // This relies on the fragment having been built through getInstance; without arguments,
        // getArguments returns null and this line throws.
        mLanguages = args.getStringArray("languages_extra");
        mSelectedLanguage = args.getString("selected_language");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.tool_bar_list_view,null,false);
        builder.setView(listView);
        LanguageSelectionListAdapter adapter = new LanguageSelectionListAdapter(getActivity(),mLanguages,mSelectedLanguage);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The callback target is the parent fragment, not the activity, so the dialog only
                // reports a choice when it is shown as a child fragment of a listener.
                Fragment fragment = getParentFragment();
                if(fragment!=null && fragment instanceof LanguageSelectionListener) {
                    ((LanguageSelectionListener)fragment).onLanguageSelected((String)parent.getAdapter().getItem(position));
                }
                dismiss();
            }
        });


        Dialog dialog = builder.create();
        // The title feature is requested on the created dialog before it is shown, because window
        // features cannot be requested once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private static class LanguageSelectionListAdapter extends  ArrayAdapter<String>
    {
        private LayoutInflater mLayoutInflater;
        private String mSelectedLanguage;

        public LanguageSelectionListAdapter(Context context, String[] languages, String selectedLanguage)
        {
            super(context,R.layout.list_item_select_language,languages);
            mSelectedLanguage = selectedLanguage;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows carry their ViewHolder in the tag, so only a new row (null
            // convertView) is inflated and has its children looked up.
            ViewHolder holder = (convertView != null) ? (ViewHolder) convertView.getTag() : null;
            String language = getItem(position);

            if (holder == null)
            {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.list_item_select_language,parent,false);
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.radioButton = (RadioButton) convertView.findViewById(android.R.id.checkbox);
                convertView.setTag(holder);
            }

            // Each code is named in its own language and then capitalised word by word, so "fr"
            // becomes "français" and then "Français".
            Locale locale = new Locale(language);
            language = locale.getDisplayName(locale);
            language = WordUtils.capitalize(language);
            holder.title.setText(language);

            // The raw codes are compared, not the display names, so the stored choice must use the
            // same form as the list entries; a null selection makes equals throw.
            holder.radioButton.setChecked(mSelectedLanguage.equals(getItem(position)));

            return convertView;
        }

        private static class ViewHolder
        {
            private RadioButton radioButton;
            private TextView title;
        }
    }

    /**
     * This is implemented by the fragment that hosts the dialog as a child; it receives the raw
     * language code of the tapped row.
     */
    public interface LanguageSelectionListener
    {
        public void onLanguageSelected(String language);
    }
}
