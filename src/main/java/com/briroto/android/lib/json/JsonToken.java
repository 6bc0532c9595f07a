package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;

/**
 * The token JsonTokener last read: its type (2 begin object, 3 end object, 4 begin array, 5 end
 * array, 6 string, ... 15 error) and its range [_start, _end) in the shared buffer.
 */
public class JsonToken implements GCommon {
    public char[] _buffer;
    public int _start;
    public int _end;
    public int _type;
}
