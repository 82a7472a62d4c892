/*
 * Stand-in for the maker's CI writer interface, which cannot be had here: push-style writing of one
 * CI, property by property.
 */
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CiWriter {
    void startCi(String type, String id);

    void token(String token);

    void ciAttributes(CiAttributes attributes);

    void validationMessages(List<ValidationMessage> messages);

    void startProperty(String name);

    void endProperty();

    /** A scalar value in its text form; null writes null. */
    void valueAsString(String value);

    void valuesAsStrings(Collection<String> values);

    void mapAsStrings(Map<String, String> map);

    void ciReference(String reference);

    void startList();

    void endList();

    void endCi();
}
