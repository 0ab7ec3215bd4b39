/*
 * Text side of one par span: perform highlights the referenced element in the view, and both stop
 * and onOperationEnd remove that highlight. Whether perform highlights is asked of an optional
 * HighlightStateProvider; without one, highlighting stays on. pause, resume, prepare and seek do
 * nothing, since the highlight does not depend on the position inside the span.
 */
package com.solrirel.etextbooks2.reading.smil.highlight;

import com.solrirel.etextbooks2.reading.smil.operation.Operation;

public class HighlightOperation<UIView> extends Operation {

	private final Highlighter<UIView> highlighter;
	private final UIView view;
	private final String highlightablePtr;
	private HighlightStateProvider highlightStateProvider;
	
	// highlightablePtr is a text src reference whose element id follows the last '#'
	public HighlightOperation(Highlighter<UIView> highlighter,
			String highlightablePtr, int operationStartTime,
			int operationEndTime, UIView view) {
		super(operationStartTime, operationEndTime);
		// A null view is rejected here instead of failing later when the first highlight runs.
		if (view == null) {
			throw new NullPointerException("UIView view is null");
		} else {
			this.highlighter = highlighter;
			this.highlightablePtr = highlightablePtr;
			this.view = view;
		}
	}

	@Override
	public void perform() {
		if (isTextHighlightEnabled()) {
			highlighter.highlight(view, highlightablePtr);
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void prepare() {
	}

	@Override
	public void stop() {
		highlighter.deHighlight(view, highlightablePtr);
	}

	@Override
	public void onOperationEnd() {
		highlighter.deHighlight(view, highlightablePtr);
	}

	@Override
	public void seek(int elapsedTime) {		
	}
	
	public void setHighlightStateProvider(HighlightStateProvider highlightStateProvider) {
		this.highlightStateProvider = highlightStateProvider;
	}
	
	private boolean isTextHighlightEnabled() {
		return (highlightStateProvider == null) || highlightStateProvider.isTextHighlightEnabled();
	}
}
