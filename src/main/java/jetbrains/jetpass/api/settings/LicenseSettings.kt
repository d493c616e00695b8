package jetbrains.jetpass.api.settings

interface LicenseSettings : Settings
