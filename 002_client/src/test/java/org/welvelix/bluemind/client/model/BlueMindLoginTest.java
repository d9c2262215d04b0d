package org.welvelix.bluemind.client.model;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/** The text of a login must name the user but never the secret key. */
class BlueMindLoginTest {

  @Test
  void itsTextNamesTheUserAndNeverTheKey() {
    // String.valueOf calls toString here, the same path string concatenation takes.
    String text = String.valueOf(new BlueMindLogin("https://bm.example.com/api", "bm-session-secret-key",
        "9F3C1A20", "bm.example.com", "user@bm.example.com", "Europe/Paris"));

    // The text doubles as the failure message, so a failing run shows what was rendered.
    Assertions.assertFalse(text.contains("bm-session-secret-key"), text);
    Assertions.assertTrue(text.contains("9F3C1A20") && text.contains("user@bm.example.com"), text);
  }
}
