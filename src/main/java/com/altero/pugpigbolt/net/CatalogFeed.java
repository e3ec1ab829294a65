package com.altero.pugpigbolt.net;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.altero.pugpigbolt.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The catalog of timeline feeds (the config's "catalog_url"): for each timeline group, its
 * feeds, some for subscribers only. Loaded in the background on first use.
 */
public class CatalogFeed {
    public static class PublicationFeed {
        public final String id;
        public final String title;
        final boolean subscribersOnly;

        PublicationFeed(JSONObject json) {
            id = json.optString("id");
            title = json.optString("title");
            subscribersOnly = json.optBoolean("subscribers_only");
        }
    }

    /** A value, or the error that stands in its place. */
    public static class Result<T> {
        private final T value;
        private final Exception error;

        Result(T value, Exception error) {
            this.value = value;
            this.error = error;
        }

        public <R> R fold(Function<? super T, ? extends R> onValue, Function<? super Exception, ? extends R> onError) {
            return error == null ? onValue.apply(value) : onError.apply(error);
        }
    }

    public static class Catalog {
        private final JSONObject groups;
        private final Exception error;

        Catalog(JSONObject groups, Exception error) {
            this.groups = groups;
            this.error = error;
        }

        /** The group's feeds that the reader may read, or the error that kept the catalog away. */
        public Result<List<PublicationFeed>> filteredByAuthorisedFeedsForGroup(String group) {
            if (error != null)
                return new Result<>(null, error);
            boolean subscriber = App.getAuth().subscriberStatus() == Auth.VagueAuthState.subscriber;
            List<PublicationFeed> feeds = new ArrayList<>();
            JSONArray list = groups.optJSONArray(group);
            for (int i = 0; list != null && i < list.length(); i++) {
                PublicationFeed feed = new PublicationFeed(list.optJSONObject(i));
                if (subscriber || !feed.subscribersOnly)
                    feeds.add(feed);
            }
            return new Result<>(feeds, null);
        }
    }

    private final MutableLiveData<Catalog> state = new MutableLiveData<>();
    private boolean requested;

    public LiveData<Catalog> getState() {
        if (!requested) {
            requested = true;
            // The catalog is posted again on each auth change, as the authorised feeds change with it.
            App.getAuth().addOnAuthChanged(hashCode(), id -> {
                if (state.getValue() != null)
                    state.postValue(state.getValue());
            });
            new Thread(() -> {
                try (InputStream in = new URL(App.getConfig().catalogUrl).openStream()) {
                    JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    state.postValue(new Catalog(json.getJSONObject("groups"), null));
                } catch (Exception e) {
                    state.postValue(new Catalog(null, e));
                }
            }).start();
        }
        return state;
    }
}
