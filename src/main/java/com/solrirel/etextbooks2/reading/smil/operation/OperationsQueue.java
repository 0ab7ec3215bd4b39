/*
 * Holds operations in insertion order and answers which one covers a time. The last match is kept,
 * and the list is scanned only when the time leaves that match's start-inclusive, end-exclusive
 * range.
 */
package com.solrirel.etextbooks2.reading.smil.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * OperationQueue is a single unit that might contain one or several Operation.
 */
public class OperationsQueue {
	private Operation currentOperation;

	private int endTime;

	private List<Operation> operations = new ArrayList<Operation>();

	public void addOperation(Operation operation) {
		operations.add(operation);
		endTime = Math.max(endTime, operation.getOperationEndTime());
	}

	/**
	 * Example: with A [0,1000) and B [1000,2500), time 1200 leaves A, so the scan returns B. At
	 * 2600 nothing matches and B is returned again; before any match the result is null.
	 */
	public Operation nextOperation(int time) {
		if (currentOperation == null
				|| time < currentOperation.getOperationStartTime()
				|| time >= currentOperation.getOperationEndTime()) {
			for (Operation operation : operations) {
				if (time >= operation.getOperationStartTime()
						&& time < operation.getOperationEndTime()) {
					currentOperation = operation;
					break;
				}
			}
		}
		return currentOperation;
	}

	public int getQueueEndTime() {
		return endTime;
	}

	public List<Operation> listOperations() {
		return operations;
	}

}
