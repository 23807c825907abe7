package app.contact2;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;

import java.util.Locale;

/**
 * Step for the service or product text, stored in AddLocationActivity.servicesProducts. The next
 * step is SelectMediaFragment.
 */
public class ServiceProductFragment extends Fragment 
{
	private Button continueButton;
	private EditText serviceProductEditText;
    private SharedPreferences userPreferences, appPreferences;

    private String locale = "";

	public void showFragment(Fragment frag, String newStep) 
	{
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
			.replace(R.id.container, frag);

		transaction.commit();
		
		if(newStep != null)
			AddLocationActivity.currentStep = newStep;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		AddLocationActivity.setTitleText(getString(R.string.service_product));
		
		continueButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				// The field's text is saved when the button reads "continue" or "ignore", so an
				// erased field clears servicesProducts and restored text left untouched (the button
				// still reads "ignore") is kept. With any other label the stored value is kept.
				if(continueButton.getText().toString().equals(getString(R.string.ignore))
						|| continueButton.getText().toString().equals(getString(R.string.continu)))
					AddLocationActivity.servicesProducts = serviceProductEditText.getText().toString().trim();
				
				Bundle bundle = new Bundle();
				bundle.putString("category_of_element","location");
				
				Fragment display = new SelectMediaFragment();
				display.setArguments(bundle);
				showFragment(display, "image");				
			}
		});
		
		// Set before the watcher is attached, so restoring the saved text does not change the
		// button label.
		serviceProductEditText.setText(AddLocationActivity.servicesProducts);

		serviceProductEditText.addTextChangedListener(new TextWatcher() 
		{	
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) 
			{
				// Blank or whitespace-only input switches the button to "ignore", and the click
				// handler then saves the empty text.
				if(serviceProductEditText.getText().toString().trim().equals(""))
					continueButton.setText(getString(R.string.ignore));
				else
					continueButton.setText(getString(R.string.continu));
			}
			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) 
			{}
			
			@Override
			public void afterTextChanged(Editable editable) 
			{}
		});		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {

        //Set the language defined by user
        appPreferences = getActivity().getSharedPreferences(
                "app_informations", 0);
        userPreferences = getActivity().getSharedPreferences(
                "user_informations", 0);

        locale = appPreferences.getString("locale", "");

        Configuration config = new Configuration();

        // Only "fr" and "en" change the configuration; any other value, including the "" default,
        // leaves it as is. This happens before the layout is inflated.
        switch (locale) {
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            default:
                break;
        }

        View view = inflater.inflate(R.layout.fragment_product_location, container, false);

        continueButton = view.findViewById(R.id.continu);
        serviceProductEditText = view.findViewById(R.id.service_product);

        return view;
    }
}
