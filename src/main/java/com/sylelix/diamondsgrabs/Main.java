package com.sylelix.diamondsgrabs;

import Runtime.MMFRuntime;

/**
 * All runtime behaviour is inherited from MMFRuntime; this subclass adds nothing.
 */
public class Main extends MMFRuntime
{
    // This extends MMFRuntime and will provide all the functionality needed to run your application.
}
