/*
 * A singleton that sends player search requests over the shared ServerConnection and passes parsed
 * results to registered listeners. Adding the first listener connects and registers this object,
 * and removing the last one unregisters it and disconnects, so every add needs a matching remove.
 * Responses come in through parseResponse, which replaces result and notifies each listener.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchManager implements ServerConnection.ConnectionListener
{
    public interface SearchListener
    {
        void onUpdate(SearchManager session);
    }
    private ArrayList<SearchListener> listeners = new ArrayList<>();

    private Gson gson = new Gson();

    class UserRank
    {
        public String name;
        public int score;
        public float rating;
    }

    class SearchResult
    {
        public String gtype;
        public int start;
        public int page;
        public int total;
        public UserRank[] users;
    }

    public SearchResult result;

    private SearchManager()
    {
    }

    private synchronized void notifyListeners()
    {
        // Iterating backwards lets a listener remove itself inside onUpdate without another
        // listener being skipped.
        for(int i = listeners.size() - 1;i >= 0;i--) {
            listeners.get(i).onUpdate(this);
        }
    }

    private static class InstanceHolder
    {
        /**
         * The holder class creates the instance lazily and thread-safely on the first getInstance
         * call.
         */
        public static final SearchManager instance = new SearchManager();
    }

    public static SearchManager getInstance()
    {
        return InstanceHolder.instance;
    }

    @Override
    public synchronized void onStatus(int status)
    {
    }

    @Override
    public synchronized void onReset()
    {

    }

    public synchronized void addListener(SearchListener l)
    {
        // Duplicates are not filtered, so a listener added twice is notified twice and must be
        // removed twice before the disconnect.
        listeners.add(l);
        if(listeners.size() == 1) {
            ServerConnection.connect();
            ServerConnection.setSearchListener(this);
        }
    }

    public void requestPrefix(String prefix)
    {
        Map<String, String> data = new HashMap<>();
        data.put("prefix", prefix);
        // Both request kinds use the same command; the server tells them apart only by the fields
        // in the map.
        ServerConnection.send("fwAKw", data);
    }

    public void search(String gtype, String category, String name, int page)
    {
        Map<String, String> data = new HashMap<>();
        data.put("gtype", gtype);
        if(category != null)
            data.put("category", category);
        if(name != null)
            data.put("name", name);
        // The map holds only strings, so the page number is sent as text.
        data.put("page", "" + page);
        ServerConnection.send("fwAKw", data);
    }

    void parseResponse(String rsp)
    {
        // Each response replaces the previous result entirely; nothing is merged across pages.
        result = gson.fromJson(rsp, SearchResult.class);
        notifyListeners();
    }

    public synchronized void removeListener(SearchListener l)
    {
        // This guard keeps a remove without a matching add from disconnecting a second time.
        if(listeners.size() == 0)
            return;
        listeners.remove(l);
        if(listeners.size() == 0) {
            ServerConnection.clearSearchListener();
            ServerConnection.disconnect();
        }
    }
}
