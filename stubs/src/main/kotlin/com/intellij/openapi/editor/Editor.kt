// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): a text editor over a document, without its own UI;
// selection and caret are kept as offsets. Written from the plug-in's calls.
package com.intellij.openapi.editor

class Editor internal constructor(val document: Document) {
    @Volatile
    var isDisposed = false
        internal set
    val selectionModel = SelectionModel()
    val caretModel = CaretModel()
    val scrollingModel = ScrollingModel()
}

class SelectionModel internal constructor() {
    var selectionStart = 0
        private set
    var selectionEnd = 0
        private set

    fun setSelection(startOffset: Int, endOffset: Int) {
        selectionStart = startOffset
        selectionEnd = endOffset
    }
}

class CaretModel internal constructor() {
    private var offset = 0

    fun moveToOffset(offset: Int) {
        this.offset = offset
    }
}

class ScrollingModel internal constructor() {
    /** The stand-in editor has no viewport, so there is nothing to scroll. */
    fun scrollToCaret(scrollType: ScrollType) {}
}
