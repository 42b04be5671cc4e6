package com.example.examplemod;

import me.elroto.silicon.api.SiliconUpdateProvider;

/** Silicon checks this Modrinth project for newer releases of the example mod. */
public final class ExampleUpdater implements SiliconUpdateProvider {
    @Override
    public String getModrinthProject() {
        return "example-mod";
    }
}
