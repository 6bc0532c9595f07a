/*
 * Splits a range of a char array into JSON tokens one at a time, marking spans without decoding
 * values. `init` sets the buffer, the cursor and the exclusive end. Each `readToken` call then
 * skips whitespace, picks the token kind from its first character and records type and start/end
 * offsets in one reused `JsonToken`. Helper scanners for strings, comments, numbers and keywords
 * advance the shared cursor. Any failed scan sets type 15 and returns false.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

public class JsonTokener implements GCommon {
    private char[] _buffer;
    /**
     * Exclusive end index; every scan stops when position reaches it.
     */
    private int _end;

    /**
     * One token object overwritten by each readToken call, so its fields must be read before the
     * next call.
     */
    private JsonToken token;
    /**
     * Keyword remainders without their first letter, which readToken has already consumed before
     * matching.
     */
    private String trueLiteral;
    private String falseLiteral;
    private String nullLiteral;

    private int position;

    public void init(char[] buffer, int position, int end) {
        this._buffer = buffer;
        this.position = position;
        this._end = end;

        // The token shares the array so its start and end offsets can be resolved against the same
        // characters.
        this.token._buffer = buffer;
    }

    public boolean readToken() {
        boolean success = true;
        skipSpaces();
        // Start is taken before the first character is consumed, so a string token's span includes
        // both quotes.
        token._start = position;

        switch (nextChar()) {
            case '{':
                token._type = 2; // begin object
                break;

            case '}':
                token._type = 3; // end object
                break;

            case '[':
                token._type = 4; // begin array
                break;

            case ']':
                token._type = 5; // end array
                break;

            case '"':
                token._type = 6; // string
                success = readString();
                break;

            case '/':
                token._type = 14; // comment
                success = readComment();
                break;

            case ',':
                token._type = 12; // comma
                break;

            case ':':
                token._type = 13; // colon
                break;

            case 'n':
                token._type = 11; // null
                success = matchLiteral(this.nullLiteral, 3);
                break;

            case 't':
                token._type = 9; // true
                // For input "true", 't' is consumed here and the next three characters are
                // compared with the remainder.
                success = matchLiteral(this.trueLiteral, 3);
                break;

            case 'f':
                token._type = 10; // false
                success = this.matchLiteral(this.falseLiteral, 4);
                break;

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '-':
                token._type = 7; // integer number
                readNumber();
                break;

            // nextChar returns '\0' at the end index, so both end of input and a literal NUL
            // character give this type.
            case '\0':
                token._type = 1; // end of stream
                break;

            default:
                success = false;
        }

        // Overwrites the type set in the switch, so every failure reports the same error type.
        if (!success) {
            token._type = 15; // error
        }

        // After a failed keyword match, position is still just past the first letter, so the error
        // span covers one character.
        token._end = position;
        return success;
    }

    public JsonTokener() {
        this.token = new JsonToken();
        this.trueLiteral = Helpers.staticString("rue");
        this.falseLiteral = Helpers.staticString("alse");
        this.nullLiteral = Helpers.staticString("ull");
    }

    public JsonToken getToken() {
        return token;
    }

    public char getCurrentChar() {
        // Reads without advancing; meaningful only while position is below the end index.
        return _buffer[position];
    }

    public void skipSpaces() {
        while(position != _end) {
            char c = _buffer[position];
            if(c != ' ' && c != '\t' && c != '\r' && c != '\n')
                break;

            ++position;
        }
    }

    private char nextChar() {
        if(position == _end) {
            return '\0';
        }

        return _buffer[position++];
    }

    private boolean readString() {
        char nextChar = '\0';
        while(position != _end) {
            nextChar = nextChar();

            // A backslash skips the following character, so an escaped quote does not close the
            // string.
            if (nextChar == '\\') {
                nextChar();
                continue;
            }

            if (nextChar == '"') {
                break;
            }
        }

        // False when the end is reached without an unescaped closing quote.
        return (nextChar == '"');
    }

    private boolean readComment() {
        char nextChar = nextChar();
        boolean success = false;

        if (nextChar == '*') {
            success = readBlockComment();
        } else if (nextChar == '/') {
            success = readLineComment();
        }

        return success;
    }

    private boolean readBlockComment() {
        while(position != _end) {
            char nextChar = nextChar();
            // Breaks with position on the '/', so the final nextChar consumes it; at end of input
            // it yields '\0' and the result is false.
            if (nextChar == '*' && position != _end && _buffer[position] == '/') {
                break;
            }
        }

        return nextChar() == '/';
    }

    private boolean readLineComment() {
        while(position != _end) {
            char nextChar = nextChar();
            if (nextChar == '\r' || nextChar == '\n') {
                return true;
            }
        }

        // A line comment that runs to the end of input still succeeds; when a newline ends it, the
        // newline is consumed.
        return true;
    }

    public static boolean within(char value, char match1, char match2, char match3, char match4) {
        return value == match1 || value == match2 || value == match3 || value == match4;
    }

    public static boolean within(char value, char match1, char match2, char match3, char match4, char match5) {
        return value == match1 || value == match2 || value == match3 || value == match4 || value == match5;
    }

    private void readNumber() {
        while(position != _end) {
            // Peeks without consuming, so the character that ends the number is left for the next
            // token.
            char nextChar = _buffer[position];

            if (nextChar >= '0' && nextChar <= '9') {
                ++position;
                continue;
            }

            // Any of these switches the type to floating point: "-1.5e3" has its '-' consumed by
            // readToken, stays type 7 through "1", then '.' sets 8.
            if (within(nextChar, '.', 'e', 'E', '+', '-')) {
                token._type = 8; // floating point number
                ++position;
                continue;
            }

            break;
        }
    }

    // Compares the rest of a keyword whose first character has already been consumed.
    private boolean matchLiteral(String literal, int sizeForRegionCheck) {
        char[] chars = literal.toCharArray();
        // Guarantees every index read below stays before the end.
        if (_end - position < sizeForRegionCheck) {
            return false;
        }

        int i = sizeForRegionCheck;
        // Compares from the last character back to the first; on mismatch position is left
        // unchanged.
        while (i-- != 0) {
            if (_buffer[position + i] != chars[i]) {
                return false;
            }
        }

        position += sizeForRegionCheck;
        return true;
    }
}
