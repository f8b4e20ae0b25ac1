/*
 * Assembles a Request from one or more entities, each made of an action, a URI, include and
 * exclude sets and an ordered list of query-parameter pairs. Callers chain authority,
 * tankerDomain(s) and append calls, then call build. build fills in missing request and HTTP
 * contexts from the subclass's API key and access code and attaches the collected entities. The
 * create methods make one entity without attaching it, and each append method is its create method
 * followed by appendEntity. Subclasses provide the key, access code and fallback authority, and
 * may replace the Request type through createInstance.
 */
package org.tellevik.framework.tanker;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.IModel;
import org.tellevik.core2.UrisModel;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.sort.Sort;
import org.tellevik.framework.tanker.base.CacheControl;
import org.tellevik.framework.utils.LocationUtils;

/**
 Derived implementation can define additional parameters of Request, in particular following ones:
 - region or bounding box
 - language
 - dataModel + apiVersion
 */
@SuppressWarnings("unused")
abstract public class ARequestBuilder {

	/**
	 * Source of the scheme, version and API version for the request and the default HTTP context
	 * built here.
	 */
	protected final IModel mModel;

	/**
	 * The single Request this builder fills; build returns this same object on every call.
	 */
	protected Request mInstance;
	/**
	 * Entities collected by the append calls, in order; they reach the request only in build.
	 */
	private List<Request.Entity> mEntities = new LinkedList<>();
	private String mAuthority;
    private String[] mTankerDomains;


    public ARequestBuilder(IModel model) {
		if (model == null) {
			throw new IllegalArgumentException("model is null");
		}
		mModel = model;
		// createInstance is called from the constructor, so an override runs before the subclass's
		// own field initialisers and can rely only on mModel.
		mInstance = createInstance();
	}
	
	public Request build(Context context) {

        // Without an explicit domain list, the request gets a single fixed default domain.
        mInstance.setTankerDomains(mTankerDomains != null ? mTankerDomains : new String[] {"izi.travel"});

		// Contexts already set on the request are kept and only missing ones are created. The
		// request context is built from the application context, not from the context passed in.
		if (mInstance.getRequestContext() == null) {
			mInstance.setRequestContext(createDefaultRequestContext(context.getApplicationContext()));
		}

		if (mInstance.getHttpContext() == null) {
			mInstance.setHttpContext(createDefaultHttpContext());
		}

		// Each build call passes the whole collected list to putEntities again.
		mInstance.putEntities(mEntities);

		return mInstance;
	}
		
	/**
	 Derived classes should override this function to create custom Request parser
	 @return custom Request derived from Request
	 */
	protected Request createInstance() {
		return new Request(mModel.getScheme(), mModel.getVersion());
	}

    public Request.Entity createEntity() {
        // Entities are created by the request instance, so a Request subclass returned by
        // createInstance also decides the entity type.
        return mInstance.createEntity();
    }

	protected HttpContext createDefaultHttpContext() {
		return new HttpContext(getCurrentApiKey(), mModel.getApiVersion());
	}

	protected RequestContext createDefaultRequestContext(Context context) {
		return new RequestContext(context, getCurrentAccessCode());
	}

    public ARequestBuilder authority(String authority) {
        mAuthority = authority;

        return this;
    }

    public String getAuthority() {
        return mAuthority;
    }

    public ARequestBuilder tankerDomain(String tankerDomain) {
        return tankerDomain(tankerDomain, ARequestBuilder.class);
    }

    /**
     * castCls is never read; it only fixes T for the caller. The unchecked cast fails at the
     * caller's assignment if this builder is not a T.
     */
    public <T extends ARequestBuilder> T tankerDomain(String tankerDomain, Class<T> castCls) {
        mTankerDomains = new String[] {tankerDomain};

        return (T)this;
    }

    public ARequestBuilder tankerDomains(String[] tankerDomains) {
        return tankerDomains(tankerDomains, ARequestBuilder.class);
    }

    public <T extends ARequestBuilder> T tankerDomains(String[] tankerDomains, Class<T> castCls) {
        // The array is stored as given; passing null makes build fall back to the default domain.
        mTankerDomains = tankerDomains;

        return (T)this;
    }

	public ARequestBuilder appendEntity(Request.Entity entity) {
        return appendEntity(entity, ARequestBuilder.class);
	}

    public <T extends ARequestBuilder> T appendEntity(Request.Entity entity, Class<T> castCls) {
        // Entities are kept in append order, and duplicates are not filtered out.
        mEntities.add(entity);

        return (T)this;
    }

    public ARequestBuilder appendSearch(Action action,
                                        Location location,
                                        long radius,
                                        Location []bbox,
                                        Location excludedLocation,
                                        long excludedRadius,
                                        String query,
                                        String[] publishers,
                                        Filter filter,
                                        Sort sort,
                                        int limit,
                                        int offset,
                                        String representation,
                                        boolean doGeoDistanceCheck,
                                        String name,
                                        Bundle extra,
                                        Set<String> includeSet,
                                        Set<String> excludeSet) {

        return appendSearch(action,
                            location,
                            radius,
                            bbox,
                            excludedLocation,
                            excludedRadius,
                            query,
                            publishers,
                            filter,
                            sort,
                            limit,
                            offset,
                            representation,
                            doGeoDistanceCheck,
                            name,
                            extra,
                            includeSet,
                            excludeSet,
                            ARequestBuilder.class);
    }

    /**
     * Форматирует и добавляет экземпляр запроса к поиску в коллекцию того же типа.
     * @param action метод
     * @param location базовая точка отчета
     * @param radius базовый радиус отчета
     * @param bbox прямоугольник доступный для поиска
     * @param excludedLocation точка запрещенная для поиска
     * @param excludedRadius radius при точке запрещенной для поиска
     * @param query запрос
     * @param filter фильтр
     * @param sort тип сортировки
     * @param limit лимит кол-ва возвращаемых сущностей
     * @param offset смещение в кол-ве возвращаемых сущностей
     * @param representation представление
     * @return этот builder
     */
    @SuppressWarnings("SameParameterValue")
    public <T extends ARequestBuilder> T appendSearch(Action action,
                                                      Location location,
                                                      long radius,
                                                      Location []bbox,
                                                      Location excludedLocation,
                                                      long excludedRadius,
                                                      String query,
                                                      String[] publishers,
                                                      Filter filter,
                                                      Sort sort,
                                                      int limit,
                                                      int offset,
                                                      String representation,
                                                      boolean doGeoDistanceCheck,
                                                      String name,
                                                      Bundle extra,
                                                      Set<String> includeSet,
                                                      Set<String> excludeSet,
                                                      Class<T> castCls) {
        // Uses the non-generic appendEntity, then casts to T once on return.
        appendEntity(createSearch(action,
                                  location,
                                  radius,
                                  bbox,
                                  excludedLocation,
                                  excludedRadius,
                                  query,
                                  publishers,
                                  filter,
                                  sort,
                                  limit,
                                  offset,
                                  representation,
                                  doGeoDistanceCheck,
                                  name,
                                  extra,
                                  includeSet,
                                  excludeSet));

		return (T)this;
    }

    /**
     * Форматирует экземпляр запроса к поиску.
     * @param action метод
     * @param location базовая точка отчета
     * @param radius базовый радиус отчета
     * @param bbox прямоугольник доступный для поиска
     * @param excludedLocation точка запрещенная для поиска
     * @param excludedRadius radius при точке запрещенной для поиска
     * @param query запрос
     * @param filter фильтр
     * @param sort тип сортировки
     * @param limit лимит кол-ва возвращаемых сущностей
     * @param offset смещение в кол-ве возвращаемых сущностей
     * @param representation представление
     * @return Request.Entity
     */
    public Request.Entity createSearch(Action action,
                                        Location location,
                                        long radius,
                                        Location []bbox,
                                        Location excludedLocation,
                                        long excludedRadius,
                                        String query,
                                        String[] publishers,
                                        Filter filter,
                                        Sort sort,
                                        int limit,
                                        int offset,
                                        String representation,
                                        boolean doGeoDistanceCheck,
                                        String name,
                                        Bundle extra,
                                        Set<String> includeSet,
                                        Set<String> excludeSet) {
        // An authority set on the builder takes precedence over the subclass's current authority.
        String authority = getAuthority();

        if (authority == null) {
            authority = getCurrentAuthority();
        }

		// Unlike the paid and IP searches, this search uses a fixed literal scheme rather than the
		// model's scheme.
		Uri uri = UrisModel.getSearchUri("mtg", authority);

		// Parameters are added in a fixed order: filter values, sort, location, the geo-distance
		// flag, radius or bbox, the excluded area, query, representation, publishers, and finally
		// limit and offset.
		List<Pair<String, String>> params = new LinkedList<>();

		// Each filter list is joined with commas, so languages [en, de] gives languages=en,de; a
		// null or empty list adds nothing.
		if (filter != null) {
            List<String> languageFilterValue = filter.getLanguageFilterValue();
            if (languageFilterValue != null && !languageFilterValue.isEmpty()) {
                params.add(new Pair<>("languages", StringUtils.join(filter.getLanguageFilterValue(),',')));
            }
        }

        List<String> typeFilterValue = filter != null ? filter.getTypeFilterValue() : null;
        if (typeFilterValue != null && !typeFilterValue.isEmpty()) {
            params.add(new Pair<>("type", StringUtils.join(typeFilterValue, ',')));
        }

        List<String> toursCategories = filter != null ? filter.getToursCategoriesFilter() : null;
        if (toursCategories != null && !toursCategories.isEmpty()) {
            params.add(new Pair<>("tours_categories", StringUtils.join(toursCategories, ',')));
        }

        List<String> costFilterValue = filter != null ? filter.getCostFilterValue() : null;
        if (costFilterValue != null && !costFilterValue.isEmpty()) {
            params.add(new Pair<>("cost", StringUtils.join(costFilterValue, ',')));
        }

        String minRatedFilter = filter != null ? filter.getMinRatedFilterValue() : null;
        // TextUtils.isEmpty already rejects null, so the pair is added only for a non-empty value.
        if (minRatedFilter != null && !TextUtils.isEmpty(minRatedFilter)) {
            params.add(new Pair<>("rating_min", minRatedFilter));
        }

        Pair<String, String> regionPair = filter != null ? filter.getRegionFilterValue() : null;
        // Only the first element of the region pair is sent.
        if (regionPair != null && regionPair.first != null) {
            params.add(new Pair<>("region", regionPair.first));
        }

        boolean freeWalkingFilter = filter != null && filter.getFreeWalkingFilterValue();
        // fwm appears only when it is true, as fwm=true; false is expressed by leaving it out.
        if (freeWalkingFilter) {
            params.add(new Pair<>("fwm", String.valueOf(freeWalkingFilter)));
        }

        String sortBy = sort != null ? sort.getValue() : null;

		if (sortBy != null) {
			params.add(new Pair<>("sort_by", sortBy));
		}

		// add location first (if any) ...
		if (location != null) {
            // Locale.US keeps a dot as the decimal separator, and %f gives six decimals: 59.9 and
            // 10.75 give lat_lon=59.900000,10.750000.
            String lat = String.format(Locale.US, "%f", location.getLatitude());
            String lon = String.format(Locale.US, "%f", location.getLongitude());
			params.add(new Pair<>("lat_lon", String.format("%s,%s", lat, lon)));
		}

        // The geo-distance flag is sent only together with a location.
        if (doGeoDistanceCheck && location != null) {
            params.add(new Pair<>("include_geo_distance", String.valueOf(true)));
        }

        // prior bbox, add radius
		if (radius > 0) {
			// A positive radius wins: with radius 500 and a bbox, only radius=500 is sent. A
			// radius of 0 or below sends the bbox, if one is given.
			params.add(new Pair<>("radius", Long.toString(radius)));

		// add bbox only when radius is 0, and bbox is explicitly specified
		} else if (bbox != null) {
			params.add(new Pair<>("bbox", LocationUtils.getBoundingBoxAsString(bbox)));
		}

        // add excluded location
        if (excludedLocation != null) {
            String lat = String.format(Locale.US, "%f", excludedLocation.getLatitude());
            String lon = String.format(Locale.US, "%f", excludedLocation.getLongitude());
            params.add(new Pair<>("ex_lat_lon", String.format("%s,%s", lat, lon)));
            // ex_radius is sent whenever an excluded location is given, even when it is 0.
            params.add(new Pair<>("ex_radius", Long.toString(excludedRadius)));
        }

		if (query != null) {
			params.add(new Pair<>("query", query));
		}

		// representation must not be null, because a switch on a null String throws
		// NullPointerException. "compact" and any unlisted value add no flag.
		switch (representation) {
		case "full":
			params.add(new Pair<>("full", String.valueOf(true)));
			break;
		case "short":
			params.add(new Pair<>("short", String.valueOf(true)));
			break;
		case "compact":
			break;
		}

        // Publishers are joined with commas; a null or empty array adds nothing.
        if (publishers != null && publishers.length > 0) {
            params.add(new Pair<>("publishers", StringUtils.join(publishers,',')));
        }

        // Limit and offset go last, and only when they are positive.
        addLimitAndOffsetParams(params, limit, offset);

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extra);
        // setRequest receives the parameter list in the order it was built above.
        entity.setRequest(action, uri, includeSet, excludeSet, params);
        return entity;
    }

    /**
     * Returns the plain builder type; unlike appendSearch, it has no castable variant.
     */
    public ARequestBuilder appendSearchPaid(Action action,
                                        String[] productIds,
                                        String[] languages,
                                        String name,
                                        Bundle extra,
                                        Set<String> includeSet,
                                        Set<String> excludeSet) {

        appendEntity(createSearchPaid(action, productIds, languages, name, extra, includeSet, excludeSet));

        return this;
    }

    public Request.Entity createSearchPaid(Action action,
                                       String[] productIds,
                                       String[] languages,
                                       String name,
                                       Bundle extra,
                                       Set<String> includeSet,
                                       Set<String> excludeSet) {

        String authority = getAuthority();

        if (authority == null) {
            authority = getCurrentAuthority();
        }

        // Here the scheme comes from the model.
        Uri uri = UrisModel.getSearchPaidUri(mModel.getScheme(), authority);

        List<Pair<String, String>> params = new LinkedList<>();
        // product_id is always added, with all ids joined by commas, so [a, b] gives a,b.
        String productIdsString = StringUtils.join(productIds,',');
        params.add(new Pair<>("product_id", productIdsString));

        if (languages != null) {
            String languagesString = StringUtils.join(languages,',');
            params.add(new Pair<>("languages", languagesString));
        }

        // A caller's Bundle is changed in place to carry CacheControl's no-cache field set to
        // true; if there is none, a new Bundle is created, so the entity always carries that
        // field.
        if (extra == null) {
            extra = new Bundle();
        }
        extra.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extra);
        entity.setRequest(action, uri, includeSet, excludeSet, params);
        return entity;
    }

    public ARequestBuilder appendSearchIp(Action action,
                                    String[] languages,
                                    String name,
                                    Bundle extra,
                                    Set<String> includeSet,
                                    Set<String> excludeSet) {

        appendEntity(createSearchIp(action, languages, name, extra, includeSet, excludeSet));

        return this;
    }

    /**
     * Same shape as createSearchPaid, but with no product ids and languages as the only optional
     * parameter.
     */
    public Request.Entity createSearchIp(Action action,
                                   String[] languages,
                                   String name,
                                   Bundle extra,
                                   Set<String> includeSet,
                                   Set<String> excludeSet) {

        String authority = getAuthority();

        if (authority == null) {
            authority = getCurrentAuthority();
        }

        Uri uri = UrisModel.getSearchIpUri(mModel.getScheme(), authority);

        List<Pair<String, String>> params = new LinkedList<>();

        if (languages != null) {
            String languagesString = StringUtils.join(languages,',');
            params.add(new Pair<>("languages", languagesString));
        }

        // As in createSearchPaid, the no-cache field always ends up true, written into a
        // caller-supplied Bundle if there is one.
        if (extra == null) {
            extra = new Bundle();
        }
        extra.putBoolean(CacheControl.BUNDLE_FIELD_NO_CACHE, true);

        Request.Entity entity = createEntity();
        entity.setName(name);
        entity.setExtra(extra);
        entity.setRequest(action, uri, includeSet, excludeSet, params);
        return entity;
    }

    /**
     * A limit or offset of zero or below is left out: limit 20 with offset 0 adds only limit=20.
     * Subclasses can override this method to change the rules.
     */
    protected void addLimitAndOffsetParams(List<Pair<String, String>> params, int limit, int offset) {
        if (limit > 0) {
			params.add(new Pair<>("limit", Integer.toString(limit)));
		}

		if (offset > 0) {
			params.add(new Pair<>("offset", Integer.toString(offset)));
		}
    }

    /**
     * Read by createDefaultHttpContext, which build calls only when the request has no HTTP
     * context.
     */
    abstract protected String getCurrentApiKey();
    /**
     * Read by createDefaultRequestContext, which build calls only when the request has no request
     * context.
     */
    abstract protected String getCurrentAccessCode();

    /**
     * Fallback host for each create method when no authority has been set on the builder.
     */
    abstract public String getCurrentAuthority();
}
