/*
 * Declares an empty ViewModel with no state or methods of its own.
 */
package com.welroza.idphoto.ui

import androidx.lifecycle.ViewModel

class StyleViewModel : ViewModel(){
}
