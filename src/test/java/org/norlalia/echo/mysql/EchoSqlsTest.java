/*
 * Checks that the SQL select list keeps the asked field names in their given order and spelling,
 * and fails on a name the Tenant message lacks.
 */
package org.norlalia.echo.mysql;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.norlalia.echo.protos.Protos;

public class EchoSqlsTest {

    @Test
    public void selectsTheAskedFieldsInOrderAndRefusesOthers() {
        // "namespace" and "NAME" are both accepted, so field names are matched regardless of case,
        // but the output keeps each name as it was asked.
        assertEquals("SELECT namespace,NAME", EchoSqls.getSqlSelectFieldsForMessage(Protos.Tenant.getDefaultInstance(), asList("namespace", "NAME")));
        // password is not a Tenant field, so the whole call fails instead of leaving that name
        // out.
        assertThrows(IllegalArgumentException.class,
                () -> EchoSqls.getSqlSelectFieldsForMessage(Protos.Tenant.getDefaultInstance(), asList("name", "password")));
    }
}
