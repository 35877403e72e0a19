package androidx.fragment.app;

/**
 * Test-only: the one androidx type that GoogleApiClient's signatures name, so that a test client
 * compiles without the androidx fragment library.
 */
public class FragmentActivity extends android.app.Activity {
}
