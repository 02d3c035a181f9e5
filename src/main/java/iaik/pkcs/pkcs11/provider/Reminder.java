package iaik.pkcs.pkcs11.provider;

/**
 * Created once when the provider class is loaded; the provider does not start without it.
 */
class Reminder {
}
