package travel.opas.client.ui.museum.toolbar;

import org.tellevik.framework.data.ICanisterListener;

public class MuseumToolBarFragment extends AMuseumToolbarFragment {

	@Override
	public void onLanguageSelected(String language) {
		super.onLanguageSelected(language);

		// A new museum request is made only for a non-null language that differs from the current
		// one. Reselecting the same language only runs the base handling.
		if (language != null && !language.equals(mMuseumActivity.getMuseumLanguage())) {
			mMuseumActivity.setMuseumLanguage(language);
			// request museum again in the new language
			mMuseumActivity.requestMuseum(true);
		}
	}

	@Override
	protected void addParentCanisterListener(ICanisterListener canisterListener) {
		//nothing to bind as we listen only for museum changes, no parent view
	}

	@Override
	protected void removeParentCanisterListener(ICanisterListener canisterListener) {
		//nothing to unbind as we listen only for museum changes, no parent view
	}

	@Override
	protected void addCanisterListener(ICanisterListener canisterListener) {
		mMuseumActivity.addMuseumCanisterListener(canisterListener);
	}

	@Override
	protected void removeCanisterListener(ICanisterListener canisterListener) {
		mMuseumActivity.removeMuseumCanisterListener(canisterListener);
	}
}
