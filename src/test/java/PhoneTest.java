import org.junit.After;

/** A test that runs the game on a Phone, which it switches off at the end. */
abstract class PhoneTest {
    Phone phone;

    @After
    public void close() throws Exception {
        // Tests set phone at the start, so even failing ones get switched off.
        if (phone != null) phone.close();
    }
}
