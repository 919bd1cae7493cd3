package AlmeVio;

import java.util.Arrays;

/**
 * A stack of int states, as the SAX-style parsers keep while they descend into elements.
 */
public class StateStack {
    private int[] states = new int[16];
    private int size;

    public void push(int state) {
        if (size == states.length) {
            states = Arrays.copyOf(states, size * 2);
        }
        states[size++] = state;
    }

    /**
     * The state pushed last, taken off; 0 on an empty stack.
     */
    public int pop() {
        return size == 0 ? 0 : states[--size];
    }

    public void reset() {
        size = 0;
    }
}
