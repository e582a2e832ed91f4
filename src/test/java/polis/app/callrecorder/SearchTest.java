/*
 * Checks record search in two ways: through MainActivity started with ACTION_SEARCH, and through
 * the suggestion provider's content URI. Both run on the three records made in setUp: two of Alice
 * Smith at 5551234 and one of Bob at 5559876. The list under R.id.recordList is read only after
 * the background jobs end.
 */
package polis.app.callrecorder;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import polis.app.callrecorder.helpers.CallRecord;

import static org.junit.Assert.assertEquals;
import static polis.app.callrecorder.TestUtil.*;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        mountStorage();
        record("Alice Smith", "5551234", "In", time(2026, 3, 5, 14, 30), 0);
        record("Bob", "5559876", "Out", time(2026, 3, 6, 9, 5), 0);
        record("Alice Smith", "5551234", "Out", time(2026, 3, 7, 9, 5), 0);
    }

    private ListView search(Intent intent) throws Exception {
        // Every intent gets the search action; the text comes either in the SearchManager.QUERY
        // extra or as the intent data.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent.setAction(Intent.ACTION_SEARCH)).setup().get();
        waitForDialogs();
        return (ListView) main.findViewById(R.id.recordList);
    }

    @Test
    public void searchShowsOnlyMatchingRecords() throws Exception {
        // Matches inside a name: "lice" finds both Alice Smith records and leaves out Bob.
        ListView byName = search(new Intent().putExtra(SearchManager.QUERY, "lice"));
        assertEquals(2, byName.getCount());
        assertEquals("Alice Smith", ((CallRecord) byName.getItemAtPosition(1)).getContactName());
        // Matches inside a number: "987" is found only in 5559876.
        ListView byNumber = search(new Intent().putExtra(SearchManager.QUERY, "987"));
        assertEquals(1, byNumber.getCount());
        assertEquals("Bob", ((CallRecord) byNumber.getItemAtPosition(0)).getContactName());
    }

    @Test
    public void providerSuggestsMatchingNamesAndNumbers() {
        // The last path segment, 9876, is the typed text, and the authority is the one the
        // suggestion provider answers to.
        Cursor suggestions = app().getContentResolver().query(Uri.parse(
                "content://polis.app.callrecorder.suggestions/search_suggest_query/9876"), null, null, null, null);
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Bob", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("5559876", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        // The intent data holds the contact name, which is what a picked suggestion sends back, as
        // the last test does.
        assertEquals("Bob", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        suggestions.close();
    }

    @Test
    public void pickedSuggestionShowsThatContactsRecords() throws Exception {
        // Data with a name and no query extra lists that contact's records: two for Alice Smith.
        ListView list = search(new Intent().setData(Uri.parse("Alice Smith")));
        assertEquals(2, list.getCount());
        assertEquals("5551234", ((CallRecord) list.getItemAtPosition(0)).getPhoneNumber());
    }
}
