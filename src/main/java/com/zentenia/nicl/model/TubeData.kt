package com.zentenia.nicl.model

class TubeData {
    var tubeName: String = ""
    var tubeId: Int = 0
}
