package io.dorvavo.app.theme
