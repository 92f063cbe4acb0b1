package io.norveno.app.models
