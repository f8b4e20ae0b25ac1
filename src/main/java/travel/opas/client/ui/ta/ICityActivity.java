/*
 * Callbacks a city screen's activity gives its fragments: city data listeners, a restart, and
 * whether it was launched internally.
 */
package travel.opas.client.ui.ta;

import org.tellevik.framework.data.ICanisterListener;

public interface ICityActivity {
    void addCityCanisterListener(ICanisterListener listener);

    void removeCityCanisterListener(ICanisterListener listener);

    void restartActivity();

    boolean isInternalLaunch();
}
