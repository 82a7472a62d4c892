/*
 * Runs CiReferenceGenerator.main on a temporary directory and checks the Markdown it writes. The
 * index has a section for xlrelease types and none for udm, and each type gets a page with its
 * hierarchy, a property table, a section per property and its hidden properties. The files end in
 * .md, while the links inside them end in .html.
 */
package com.torrotro.xlrelease.doc;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CiReferenceGeneratorTest {

    /**
     * JUnit creates a new directory for the test and removes it afterwards.
     */
    @TempDir
    Path docs;

    @Test
    void writesTheOverviewAndOnePageATypeWithItsHierarchyAndProperties() throws Exception {
        // The only argument is the output directory.
        CiReferenceGenerator.main(new String[]{docs.toString()});

        String index = Files.readString(docs.resolve("index.md"));
        assertTrue(index.contains("## xlrelease"), index);
        assertTrue(index.contains("| [xlrelease.SampleCi](./xlrelease/SampleCi.html) | A sample CI with a property of each kind |"), index);
        // udm types appear in hierarchies but get no index section.
        assertFalse(index.contains("## udm"), index);

        String page = Files.readString(docs.resolve("xlrelease/SampleCi.md"));
        assertTrue(page.startsWith("# xlrelease.SampleCi"), page);
        assertTrue(page.contains("**Type hierarchy:** [xlrelease.SampleCi](../xlrelease/SampleCi.html) > "
                + "[xlrelease.SampleBase](../xlrelease/SampleBase.html) > udm.BaseConfigurationItem"), page);
        assertTrue(page.contains("| [count](#count) | Integer | Count |"), page);
        assertTrue(page.contains("| [owner](#owner) | [xlrelease.SampleCi](../xlrelease/SampleCi.html) | Owner |"), page);
        assertTrue(page.contains("| [children](#children) | List of [xlrelease.SampleChild](../xlrelease/SampleChild.html) (contained) |"), page);
        // The exact layout of a property section is checked, here for a password property with a
        // category.
        assertTrue(page.contains("### secret\n\nSecret\n\n* Label: Secret\n* Kind: Password\n* Password: true\n* Required: false\n* Category: Security\n"), page);
        assertTrue(page.contains("* Kind: Enum\n* Allowed values: LOW, HIGH\n* Default value: HIGH\n"), page);
        assertTrue(page.contains("## Hidden properties"), page);
        // A hidden property is documented by a key made of the type name and the property name.
        assertTrue(page.contains("* Key: `xlrelease.SampleCi.internalNote`\n* Kind: String\n* Size: LARGE\n* Hidden: true\n"), page);
        assertTrue(Files.readString(docs.resolve("xlrelease/SampleBase.md")).contains("**Virtual:** true"));
        // Types other than the samples are checked as well, including contained lists of phases
        // and tasks.
        assertTrue(Files.readString(docs.resolve("xlrelease/Release.md"))
                .contains("| [phases](#phases) | List of [xlrelease.Phase](../xlrelease/Phase.html) (contained) |"));
        assertTrue(Files.readString(docs.resolve("xlrelease/Phase.md"))
                .contains("| [tasks](#tasks) | List of [xlrelease.Task](../xlrelease/Task.html) (contained) |"));
        assertTrue(Files.readString(docs.resolve("xlrelease/ScriptTask.md")).contains("**Type hierarchy:** [xlrelease.ScriptTask](../xlrelease/ScriptTask.html) > "
                + "[xlrelease.ResolvableScriptTask](../xlrelease/ResolvableScriptTask.html) > [xlrelease.BaseScriptTask](../xlrelease/BaseScriptTask.html) > "
                + "[xlrelease.Task](../xlrelease/Task.html) > [xlrelease.PlanItem](../xlrelease/PlanItem.html) > udm.BaseConfigurationItem"));
    }
}
