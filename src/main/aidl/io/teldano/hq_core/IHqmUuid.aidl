package io.teldano.hq_core;

// The SDK's uuid, for other apps that bind HqmUuidService.
interface IHqmUuid {
    String getUuid();
}
