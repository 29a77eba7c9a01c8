package com.sap.dtr.cmdlinefwk.support.parser;

/**
 * This class provides a very simple implementation of a deterministic sequential state machine
 * with transient states. A transient state is a state that is left again for a next state
 * without consuming a new character, so several states (and actions) may follow one consumed character.
 * 
 * A state after consumption of a char is got via the method {@link #getNextState(int, char)}.
 * For each reached state, and for each further transient state, an action is performed via
 * {@link #performActionForState(int, char)}.
 */
public abstract class StateMachine {
	
	private final int startState;
	private final String inputSequence;
	
	/**
	 * Set before each transition, so subclasses can store per-character results during actions.
	 */
	private int currentIndex;
	
	protected StateMachine(int startState, String inputSequence) {
		this.startState = startState;
		this.inputSequence = inputSequence;
	}

	/**
	 * Each character causes one transition and one action. While the state is transient, further
	 * transitions follow without consuming input. An action runs only for the transient states in
	 * that chain, not for the non-transient state that ends it. For empty input, executionFinished
	 * receives the start state.
	 */
	public final void execute() {
		int state = startState;
		for (int i = 0; i < inputSequence.length(); i++) {
			char ch = inputSequence.charAt(i);
			currentIndex = i;
			state = getNextState(state, ch);
			performActionForState(state, ch);
			while (isTransientState(state)) {
				state = getNextState(state, ch);
				if (isTransientState(state)) {
					performActionForState(state, ch);
				}
			}
		}
		executionFinished(state);
	}

	protected final int currentIndex() {
		return currentIndex;
	}

	protected abstract int getNextState(int state, char ch);

	protected abstract void performActionForState(int state, char ch);
	
	protected abstract boolean isTransientState(int state);
	
	protected void executionFinished(int state) {}	
}
