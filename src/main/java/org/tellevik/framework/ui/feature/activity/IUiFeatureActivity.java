package org.tellevik.framework.ui.feature.activity;

import org.tellevik.framework.ui.feature.IUiFeature;

/**
 * Lets callers look up the UI features hosted by an activity, either by id or as the current one.
 */
public interface IUiFeatureActivity {

    /**
     * @param featureId Feature id to find
     * @return Returns feature with given id if it exists
     */
    IUiFeature findFeature(int featureId);

    /**
     * Return actual instance of feature, that allows to properly cast them
     */
    IUiFeature getCurrentFeature();
}
