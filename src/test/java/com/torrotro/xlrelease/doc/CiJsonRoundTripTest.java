/*
 * Writes a SampleCi that has a property of each kind to JSON with PasswordEncryptingCiConverter,
 * then reads it back and resolves its references against a mocked Repository. It checks that the
 * password is written encrypted and the reference is written as an id. A second test reads a
 * partial document to check defaults. It also checks three refusals: a secret that cannot be
 * decrypted, a reference to an unknown CI, and instantiating the virtual base type. Before each
 * test the encrypter gets a freshly generated AES key.
 */
package com.torrotro.xlrelease.doc;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.json.CiJsonReader;
import com.torrotro.xltype.serialization.json.CiJsonWriter;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class CiJsonRoundTripTest {
    private final Descriptor descriptor = Type.valueOf(SampleCi.class).getDescriptor();

    @BeforeEach
    void initEncrypter() throws Exception {
        // A new random key for each test means a secret is decrypted only with the key that wrote
        // it in the same test.
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
    }

    @Test
    void aCiIsWrittenWithItsPasswordEncryptedAndReadBackEqual() {
        // owner is a separate CI, so it is written as a reference by id and not nested.
        SampleCi owner = descriptor.newInstance("Applications/Owner");
        SampleCi ci = descriptor.newInstance("Applications/Sample1");
        ci.title = "First";
        ci.count = 42;
        ci.enabled = false;
        ci.level = SampleCi.Level.LOW;
        // A fixed time in milliseconds makes the date compare equal after the round trip.
        ci.dueDate = new Date(1_700_000_000_000L);
        ci.tags = List.of("x", "y");
        ci.labels = Set.of("one");
        ci.settings = Map.of("key", "value");
        ci.secret = "s3cret";
        ci.owner = owner;
        // The child's id lies under the CI's id, and it is held in the contained children list.
        SampleChild child = Type.valueOf(SampleChild.class).getDescriptor().newInstance("Applications/Sample1/Child1");
        child.parent = ci;
        child.note = "a note";
        ci.children = List.of(child);

        String json = write(ci);

        assertFalse(json.contains("s3cret"), json);
        // The secret is written with the "{aes}" prefix, and the JSON writer escapes the slash in
        // the owner id.
        assertTrue(json.contains("\"secret\":\"{aes}"), json);
        assertTrue(json.contains("\"owner\":\"Applications\\/Owner\""), json);
        Repository repository = mock(Repository.class);
        when(repository.exists("Applications/Owner")).thenReturn(true);
        // The mock returns the same owner object for its id, which assertSame checks below.
        when(repository.read("Applications/Owner")).thenReturn(owner);
        PasswordEncryptingCiConverter converter = new PasswordEncryptingCiConverter();
        // readCi leaves the owner unresolved, and resolveReferences must come afterwards on the
        // same converter to fill it in from the repository.
        SampleCi read = (SampleCi) converter.readCi(CiJsonReader.create(json));
        converter.resolveReferences(repository);

        for (PropertyDescriptor property : descriptor.getPropertyDescriptors()) {
            // children is skipped in this loop because the read child's parent is the read CI, not
            // the original. The child is checked by hand below.
            if (!property.getName().equals("children")) {
                assertTrue(property.areEqual(ci, read), property.getName());
            }
        }
        assertEquals("s3cret", read.secret);
        assertSame(owner, read.owner);
        SampleChild readChild = read.children.get(0);
        assertEquals("Applications/Sample1/Child1", readChild.getId());
        assertEquals("a note", readChild.note);
        // The read child points back to the read parent object.
        assertSame(read, readChild.parent);
    }

    @Test
    void missingPropertiesTakeTheirDefaultsAndBadInputIsRefused() {
        // Only the title is given, so every other property takes its default.
        SampleCi read = (SampleCi) new PasswordEncryptingCiConverter()
                .readCi(CiJsonReader.create("{\"type\":\"xlrelease.SampleCi\",\"id\":\"Applications/S\",\"title\":\"t\"}"));

        assertEquals(3, read.count);
        assertTrue(read.enabled);
        assertEquals(SampleCi.Level.HIGH, read.level);
        assertEquals(List.of("a", "b"), read.tags);

        PasswordEncryptingCiConverter converter = new PasswordEncryptingCiConverter();
        // The test expects this secret, which carries the encryption prefix, to be refused at read
        // time.
        assertThrows(IllegalArgumentException.class, () -> converter.readCi(
                CiJsonReader.create("{\"type\":\"xlrelease.SampleCi\",\"id\":\"S\",\"secret\":\"{aes}bm90IGVuY3J5cHRlZA==\"}")));
        // Reading a reference to an unknown id succeeds, and the failure comes only when
        // references are resolved.
        converter.readCi(CiJsonReader.create("{\"type\":\"xlrelease.SampleCi\",\"id\":\"S\",\"owner\":\"Applications/Unknown\"}"));
        // A bare Mockito mock returns false from exists, so the owner id cannot be found and
        // resolving fails.
        assertThrows(IllegalArgumentException.class, () -> converter.resolveReferences(mock(Repository.class)));
        // SampleBase is virtual, so creating an instance of it is refused.
        assertThrows(IllegalStateException.class, () -> Type.valueOf(SampleBase.class).getDescriptor().newInstance("x"));
    }

    private static String write(SampleCi ci) {
        StringWriter out = new StringWriter();
        new PasswordEncryptingCiConverter().writeCi(ci, new CiJsonWriter(new JsonWriter(out)));
        return out.toString();
    }
}
