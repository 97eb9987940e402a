/*
 * Holds the frame rate of an image sequence, 25 unless set otherwise.
 */
package com.welroza.mediaeditor.editor.video

class OrderImageConfig {

    //帧率
    var fps = 25
}
