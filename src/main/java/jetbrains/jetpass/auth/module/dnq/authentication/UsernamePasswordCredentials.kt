package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.module.Credentials

class UsernamePasswordCredentials : Credentials
