// Stand-in for Folia's server classes: Folia is recognised by the presence of
// io.papermc.paper.threadedregions.RegionizedServer. The stand-in server calls define() when it is
// started as Folia, so that class exists only then, in the same class loader as this API.
package io.papermc.paper.threadedregions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

public final class FoliaClasses {

    public static final String MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    private FoliaClasses() {
    }

    /** Defines the empty public class RegionizedServer; a second call does nothing. */
    public static synchronized void define() throws IOException, IllegalAccessException {
        try {
            Class.forName(MARKER);
            return;
        } catch (ClassNotFoundException absent) {
            // defined below
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xCAFEBABE);
        out.writeShort(0);
        out.writeShort(52); // Java 8 class file
        out.writeShort(5); // constant pool: 4 entries
        out.writeByte(7);
        out.writeShort(2);
        out.writeByte(1);
        out.writeUTF(MARKER.replace('.', '/'));
        out.writeByte(7);
        out.writeShort(4);
        out.writeByte(1);
        out.writeUTF("java/lang/Object");
        out.writeShort(0x0001 | 0x0010 | 0x0020); // public final super
        out.writeShort(1);
        out.writeShort(3);
        out.writeShort(0); // interfaces
        out.writeShort(0); // fields
        out.writeShort(0); // methods
        out.writeShort(0); // attributes
        MethodHandles.lookup().defineClass(bytes.toByteArray());
    }
}
