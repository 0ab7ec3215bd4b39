/*
 * Removes a book's downloaded content: each downloaded package file is deleted and its state set
 * back to New. The book is then marked Deleted, and each change is saved through LibraryManager.
 */
package com.solrirel.etextbooks2.downloadCenter;

import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.PackageType;

import java.io.File;

public class ContentCleaner {
	public void removeBook(Book book){
		for (PackageType unit: book.getPackages()){
			removeBookUnit(unit);
		}
		book.setState(Book.BookState.Deleted);
		LibraryManager.get().updateBookState(book);
	}

	private void removeBookUnit(PackageType unit){
		// Only units in the Downloaded state have a file to delete; other units are left as they
		// are.
		if (unit.getState() == PackageType.State.Downloaded){
			File unitFile = new File(unit.getUrl());
			unitFile.delete();
			unit.setState(PackageType.State.New);
			LibraryManager.get().updateBookUnit(unit);
		}
	}
}
