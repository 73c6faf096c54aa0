// A made-up DivKit view under the name FlexContentHooks hooks; setData says whether the data was bound.
package com.yandex.div.core.view2

class DivData

class Div2View {
    fun setData(data: DivData?, tag: String?): Boolean = true
}
